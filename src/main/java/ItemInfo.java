/**
 * Holds the url, name, format and rank of an item.
 */
final class ItemInfo {

    /** The url. */
    public String url;

    /** The name. */
    public String name;

    /** The format. */
    public String format;

    /** The rank. */
    public short rank;

    /**
     * Instantiates a new item info.
     *
     * @param parent the parent
     */
    ItemInfo(BillingCanvas parent) {
    }
}
