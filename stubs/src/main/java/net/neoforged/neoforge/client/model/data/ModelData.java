// Stands in for the host's ModelData.
package net.neoforged.neoforge.client.model.data;

/** Extra data a block model may read; none is kept here. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
