// Stands in for the host's AttachmentType.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
