/*
 * Groups cart items under a code and a display name; CategoryAdapter parses the code as an integer
 * and sums the items' quantities into the category's badge.
 */
package cn.zenvoria.gpsy.adapter;

import java.io.Serializable;
import java.util.List;

public class Category implements Serializable {

    private String code;
    private String name;
    private List<CartItem> items;

    public List<CartItem> getItems() {
        return items;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
    }

    public void setItems(List<CartItem> items) {
        this.items = items;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

}
