package resources;

// Resource ids of resource type 0x0f.
public final class ResourceIds0f {
    /**
     * This id has entry index 0, the first entry of type 0x0f. An index of 0 is still a valid id
     * because the package and type bytes are non-zero.
     */
    public static final int res7f0f0000 = 0x7f0f0000;
}
