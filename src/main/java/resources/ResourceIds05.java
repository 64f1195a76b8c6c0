package resources;

// Resource ids of resource type 0x05.
public final class ResourceIds05 {
    /**
     * The top byte 0x7f is the package, the next byte 0x05 is this class's type, and the low 16
     * bits 0x0005 are the entry index within that type.
     */
    public static final int res7f050005 = 0x7f050005;
}
