// Stands in for the host's ModelData.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
}
