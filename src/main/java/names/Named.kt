package names

/** A value that stands for a name. */
interface Named
