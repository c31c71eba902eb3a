/*
 * Holds one store product's details as strings, plus the PurchaseRecord that getProductInfo
 * attaches when the product is owned; purchases holds a single record, or null when there is none.
 */
package iap;

public class IapProduct
{
	public IapProduct(String name, String productId, String description, String price, String currencyCode, PurchaseRecord purchases)
	{
		this.name = name;
		this.productId = productId;
		this.description = description;
		this.price = price;
		this.currencyCode = currencyCode;
		this.purchases = purchases;
	}
	public String name;
	public String productId;
	public String description;
	public String price;
	public String currencyCode;
	public PurchaseRecord purchases;
	@Override
	public String toString()
	{
		return "IAPProduct [name=" + name + ", productId=" + productId + ", description=" + description + ", price=" + price
				+ ", currencyCode=" + currencyCode + ", purchases=" + purchases + "]";
	}

}
