package resources;

// Resource ids of resource type 0x03.
public final class ResourceIds03 {
    /**
     * The value packs three fields as 0xPPTTEEEE: package byte 0x7f, type byte 0x03 and entry
     * index 0x0001. It must equal the id in the packaged resource table, or lookups find a
     * different entry or none.
     */
    public static final int res7f030001 = 0x7f030001;
}
