package resources;

// Resource ids of resource type 0x10.
public final class ResourceIds10 {
    /**
     * These two ids differ only in the entry index, 0x0000 and 0x0001. Both sit under package 0x7f
     * and type 0x10.
     */
    public static final int res7f100000 = 0x7f100000;
    public static final int res7f100001 = 0x7f100001;
}
