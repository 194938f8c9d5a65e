/*
 * Serializable holder for one cost element and sub-element pair with its sub-element type and
 * amount; itemElementList nests child entries of the same type, so one instance can stand for a
 * tree of collected elements.
 */
package kd.macc.aca.algox.costcalc.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class ProextraPriceVo implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long element;// 成本要素id
	private Long subelement;// 成本子要素id
	private String subelementType;// 成本子要素类型
	private BigDecimal price;// 发生额
	private List<ProextraPriceVo> itemElementList;// 归集下级的成本要素

	public Long getElement() {
		return element;
	}

	public void setElement(Long element) {
		this.element = element;
	}

	public Long getSubelement() {
		return subelement;
	}

	public void setSubelement(Long subelement) {
		this.subelement = subelement;
	}

	public String getSubelementType() {
		return subelementType;
	}

	public void setSubelementType(String subelementType) {
		this.subelementType = subelementType;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public List<ProextraPriceVo> getItemElementList() {
		return itemElementList;
	}

	public void setItemElementList(List<ProextraPriceVo> itemElementList) {
		this.itemElementList = itemElementList;
	}

	/**
	 * itemElementList is left out, so nested children never appear in the output and deep trees
	 * print as one line.
	 */
	@Override
	public String toString() {
		return "ProextraPriceVo [element=" + element + ", subelement=" + subelement + ", subelementType="
				+ subelementType + ", price=" + price + "]";
	}

}
