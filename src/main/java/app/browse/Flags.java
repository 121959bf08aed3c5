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
    public final static Boolean DONT_REPORT_CRASHES = FALSE_FLAG;
    public final static Boolean DISABLE_CRASH_REPORTING = FALSE_FLAG;
    public final static Boolean USE_HARDCODED_SWZ_OVERRIDE = FALSE_FLAG;
    public final static Boolean FREEZE_RECOMMENDATIONS = FALSE_FLAG;
    public final static Boolean isDebug = FALSE_FLAG;

}
