/*
 * Plain bean of string properties for a payment-plugin request, to be passed to
 * XmlTool.objectToXml. That method reads each non-static field through its public getter and
 * writes one element per field, in the order getDeclaredFields returns them, so renaming a field
 * renames its element. Every property starts null, which comes out as an empty element such as
 * <Sign/>.
 */
package com.weldator.game.ddz.yiliantools;

/**
 * 银联支付插件的请求（UpPay.Req），由 XmlTool.objectToXml 转成 XML
 */
public class UpPay {

	/**
	 * A field is only written when a public getter named get plus the field name with its first
	 * letter uppercased exists, so application needs getApplication.
	 */
	private String application;
	private String version;
	private String merchantId;
	private String merchantOrderId;
	private String merchantOrderTime;
	private String merchantOrderAmt;
	private String merchantOrderDesc;
	private String merchantName;
	private String merchantPublicCert;
	private String transTimeout;
	/**
	 * Its value goes into the XML as element text with &, <, > and quotes escaped, like every
	 * other property.
	 */
	private String sign;

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchantOrderId() {
		return merchantOrderId;
	}

	public void setMerchantOrderId(String merchantOrderId) {
		this.merchantOrderId = merchantOrderId;
	}

	public String getMerchantOrderTime() {
		return merchantOrderTime;
	}

	public void setMerchantOrderTime(String merchantOrderTime) {
		this.merchantOrderTime = merchantOrderTime;
	}

	public String getMerchantOrderAmt() {
		return merchantOrderAmt;
	}

	public void setMerchantOrderAmt(String merchantOrderAmt) {
		this.merchantOrderAmt = merchantOrderAmt;
	}

	public String getMerchantOrderDesc() {
		return merchantOrderDesc;
	}

	public void setMerchantOrderDesc(String merchantOrderDesc) {
		this.merchantOrderDesc = merchantOrderDesc;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantPublicCert() {
		return merchantPublicCert;
	}

	public void setMerchantPublicCert(String merchantPublicCert) {
		this.merchantPublicCert = merchantPublicCert;
	}

	public String getTransTimeout() {
		return transTimeout;
	}

	public void setTransTimeout(String transTimeout) {
		this.transTimeout = transTimeout;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

}
