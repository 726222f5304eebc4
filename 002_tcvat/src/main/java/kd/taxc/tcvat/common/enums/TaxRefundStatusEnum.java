/*
 * Maps each refund status code to two localized messages, a title and a content line, drawn from
 * taxc-tcvat resource keys. Callers look a status up by its code and read both messages, and any
 * code not listed falls back to DEFULT.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum TaxRefundStatusEnum {

	/**
	 * 未进行数据初始化
	 */
	DATA_INIT("datainit", new MultiLangEnumBridge("未进行数据初始化", "TaxRefundStatusEnum_0","taxc-tcvat"),
			new MultiLangEnumBridge("需先进行留抵退税累计数据初始化后,方可判断留底退税情况, 初始化路径: 增值税-基础设置-留抵退税初始化",
					"TaxRefundStatusEnum_1","taxc-tcvat")),
	/**
	 * 所属行业大类值为空
	 */
	SSHYDL("sshydl", new MultiLangEnumBridge("留抵退税管理台账中“所属行业大类”值为空",
			"TaxRefundStatusEnum_2","taxc-tcvat"),
			new MultiLangEnumBridge("纳税主体中的所属行业维护信息不准确,请检查 【纳税主体信息】-“所属行业代码及名称”",
					"TaxRefundStatusEnum_3","taxc-tcvat")),
	/**
	 * 企业纳税信用等级值为空
	 */
	NSXYDJ("nsxydj", new MultiLangEnumBridge("留抵退税管理台账中“企业纳税信用等级”值为空",
			"TaxRefundStatusEnum_4","taxc-tcvat"),
			new MultiLangEnumBridge("纳税信用等级值为空,请检查 【纳税主体信息】-“纳税信用级别”",
					"TaxRefundStatusEnum_5","taxc-tcvat")),
	/**
	 * 可退还额为0, 无需申请退税
	 */
	WSQ("wxsq", new MultiLangEnumBridge("本期可申请退还的留抵退税额为0元。",
			"TaxRefundStatusEnum_6","taxc-tcvat"),
			new MultiLangEnumBridge("无需办理退税。",
					"TaxRefundStatusEnum_7","taxc-tcvat")),
	/**
	 * 默认
	 */
	DEFULT("", new MultiLangEnumBridge("", "TaxRefundStatusEnum_8","taxc-tcvat"),
			new MultiLangEnumBridge("", "TaxRefundStatusEnum_8","taxc-tcvat"));

	private String taxRefundStatus;

	private MultiLangEnumBridge title;

	private MultiLangEnumBridge content;


	/**
	 * Each constant holds its code, its title bridge and its content bridge, and the getters below
	 * return them unchanged.
	 */
	private TaxRefundStatusEnum(String taxRefundStatus, MultiLangEnumBridge title, MultiLangEnumBridge content) {
		this.taxRefundStatus = taxRefundStatus;
		this.title = title;
		this.content = content;
	}

	/**
	 * Scans the constants in declaration order and returns the first whose code equals the
	 * argument. Because equals is called on the stored code, a null argument does not throw; it
	 * falls through to DEFULT, and an empty string matches DEFULT itself.
	 */
	public static TaxRefundStatusEnum getEnumByTaxRefundStatus(String taxRefundStatus) {
		for (TaxRefundStatusEnum enums : values()) {
			if (enums.getTaxRefundStatus().equals(taxRefundStatus)) {
				return enums;
			}
		}
		return DEFULT;
	}

	public String getTaxRefundStatus() {
		return taxRefundStatus;
	}

	public MultiLangEnumBridge getTitle() {
		return title;
	}

	public MultiLangEnumBridge getContent() {
		return content;
	}
}
