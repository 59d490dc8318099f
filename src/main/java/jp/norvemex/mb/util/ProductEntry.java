package jp.norvemex.mb.util;

/**
 * One entry of productList in the traffic-state reply: a data product that can be reserved or applied.
 */
public class ProductEntry implements java.io.Serializable {
    private final String productId;
    private final String amount;
    private final String thresholdName;
    private final int dispOrder;

    public ProductEntry(String productId, String amount, String thresholdName, int dispOrder) {
        this.productId = productId;
        this.amount = amount;
        this.thresholdName = thresholdName;
        this.dispOrder = dispOrder;
    }

    public String getProductId() {
        return productId;
    }

    public String getAmount() {
        return amount;
    }

    public String getThresholdName() {
        return thresholdName;
    }

    public int getDispOrder() {
        return dispOrder;
    }
}
