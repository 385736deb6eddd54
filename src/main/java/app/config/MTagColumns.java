package app.config;

/**
 * Column names shared by the tables that create a column and the code that reads it.
 */
public class MTagColumns {

    /** The tag's tick counter (node tick) carried by each tag record. */
    public static final String COUNTER_COLUMN = "NdTk";
}
