/*
 * Holds one cart line: goods identity, display text, a quantity, a unit price and cost price kept
 * as strings, and an integer multiple. Totals and profit are not stored but computed on each call
 * by parsing the price strings, so they always reflect the last values set.
 */
package cn.zenvoria.gpsy.adapter;

import java.io.Serializable;

public class CartItem implements Serializable {

    private String code;
    private String goodsId;
    private String name; // 品名
    private String specification; // 规格
    private double quantity; // 数量
    private String unit; // 单位
    /**
     * Kept as text and parsed with Double.parseDouble on each total or profit call, so a null or
     * non-numeric price makes those calls throw.
     */
    private String price; // 单价
    private String costPrice = "0";//成本价
    /**
     * Multiplies every total and profit and defaults to 1. KuaicanCartAdapter labels a line with
     * multiple 0 as free, and such a line totals 0.
     */
    private int multiple = 1;//倍数
    private String remark;//备注

    public int getMultiple() {
        return multiple;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public String getCode() {
        return this.code;
    }

    public String getSpecification() {
        return this.specification;
    }

    public double getQuantity() {
        return this.quantity;
    }

    public String getGoodsId() {
        return this.goodsId;
    }

    public String getName() {
        return this.name;
    }

    public String getPrice() {
        return this.price;
    }

    public String getRemark() {
        return this.remark;
    }

    public double getTotalPrice() {

        // Example: price "12.5", quantity 2, multiple 1 gives 25.0; the same line with multiple 0
        // gives 0.0.
        return Double.parseDouble(price) * quantity * multiple;
    }

    public double getProfit() {
        // 未设置成本价时按标价计
        if (costPrice.equals("0")) {
            costPrice = price;
        }
        // Example: price "10", cost "6", quantity 2, multiple 1 gives 20 - 12 = 8.
        return Double.parseDouble(price) * quantity * multiple - Double.parseDouble(costPrice) * quantity * multiple;//利润=标价-成本价
    }

    public String getUnit() {
        return this.unit;
    }

    public void setAmount(double amount) {

    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setGoodsId(String goodsId) {

        this.goodsId = goodsId;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCostPrice(String costPrice) {
        this.costPrice = costPrice;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUnit(String unit) {

        this.unit = unit;
    }

}
