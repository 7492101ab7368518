/*
 * Serializes a bean into an XML string by reflection. objectToXml walks the fields declared
 * directly on the class, calls the public getter for each, and writes the value, escaped by
 * escape, as element text under a root named after the class's simple name. Inherited fields are
 * not seen.
 */
package com.weldator.game.ddz.yiliantools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.weldator.game.net.AppUtil;

/**
 * 把请求 bean 转成插件要的 XML：根元素为类名，每个属性一个元素（首字母大写）
 */
public class XmlTool {

	public static String objectToXml(Object obj) {
		Class<?> cls = obj.getClass();
		String root = cls.getSimpleName();
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append('<').append(root).append('>');
		// 按声明的字段顺序，取对应 getter 的值
		for (Field field : cls.getDeclaredFields()) {
			// Static constants and synthetic fields are not request properties, so they produce no
			// element.
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
				continue;
			}
			String name = field.getName();
			// For field merchantId the tag is MerchantId and the getter looked up is
			// getMerchantId.
			String tag = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Object value;
			try {
				Method getter = cls.getMethod("get" + tag);
				value = getter.invoke(obj);
			} catch (Exception e) {
				// 没有 getter 的字段不是属性
				AppUtil.logWarning();
				continue;
			}
			// A null value becomes a self-closing element rather than being skipped.
			if (value == null) {
				sb.append('<').append(tag).append("/>");
			} else {
				sb.append('<').append(tag).append('>');
				sb.append(escape(value.toString()));
				sb.append("</").append(tag).append('>');
			}
		}
		sb.append("</").append(root).append('>');
		return sb.toString();
	}

	/**
	 * Replaces the five XML special characters with entities, so "a<b" becomes "a&lt;b"; other
	 * characters pass through unchanged.
	 */
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
