package app.browse;

/**
 * Each alias and copy refers to the same boxed value, so FALSE_FLAG_ALIAS is false.
 */
public final class Flags {

    public final static Boolean TRUE_FLAG = true;
    public final static Boolean TRUE_FLAG_ALIAS = TRUE_FLAG;
    public final static Boolean TRUE_FLAG_COPY = TRUE_FLAG_ALIAS;
    public final static Boolean FALSE_FLAG = false;
    public final static Boolean FALSE_FLAG_ALIAS = FALSE_FLAG;
    public final static Boolean FALSE_FLAG_COPY = FALSE_FLAG_ALIAS;

}
