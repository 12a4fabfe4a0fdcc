/*
 * Converts between typed XML templates and data, where each element's type attribute decides its
 * role: a scalar type name marks a value node, a type containing [] marks a list node, and any
 * other type marks an object node. resolveObject walks a data document and groups the value
 * children of each object under its upper-cased type. fillingObject takes a template plus that
 * grouped map, a plain map or a DataEngine, and writes the matching values into the template.
 * Object nodes look up their data by type in the top-level source, lists repeat their first child
 * once per record, and value nodes become CDATA or are dropped when a typed value is missing. The
 * date pattern comes from setDateFormatString or else from setStandardDateString, so these setters
 * must run before filling.
 */
package com.melnelor.dcc.bpm.helper;

import com.melnelor.bdf.util.data.DataUtil;
import com.melnelor.bdf.util.format.DateTime;
import com.melnelor.bdf.util.format.Parse;
import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.bde.engine.DataEngine;
import com.melnelor.dcc.bde.engine.DataEntity;
import com.melnelor.dcc.bde.engine.DataEntitySet;
import com.melnelor.dcc.bde.entity.model.DataObjectDetail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class BPMObjectConverter implements DataConverter {

	public static final String STRING = "string";
	public static final String DATE = "date";
	public static final String DECIMAL = "decimal";
	public static final String INTEGER = "integer";
	public static final String BOOLEAN = "boolean";
	/**
	 * Holds the lower-case scalar type names; isValueNode compares an element's lower-cased type
	 * with this list, so 'String' counts but 'string[]' does not.
	 */
	private static final List<String> TYPELIST = new ArrayList<String>();

	static {
		TYPELIST.add(STRING);
		TYPELIST.add(DATE);
		TYPELIST.add(DECIMAL);
		TYPELIST.add(INTEGER);
		TYPELIST.add(BOOLEAN);
	}

	/**
	 * Fallback pattern passed to Parse.getDateFormatString when no explicit format has been set.
	 */
	private final String DefaultDataFormatString = "yyyy/MM/dd HH:mm:ss.SSS 'GMT+08:00'";
	/**
	 * Explicit date pattern; when it is non-empty it takes precedence over anything derived from
	 * standardDateString.
	 */
	private String dateFormatString;
	private String standardDateString;

	@Override
	public String compositeObject(String templateObject, String dataObject) {
		Document xmldoc = getDocument(templateObject);
		return xmldoc.asXML();
	}

	/**
	 * A String data object is first parsed by resolveObject into the type-keyed map, while any
	 * other object, such as a Map or a DataEngine, is filled from directly. The method returns the
	 * XML of the root element rather than of the whole document.
	 */
	public String fillingObject(String templateObject, Object dataObject) {
		Document xmldoc = getDocument(templateObject);
		if (dataObject != null && dataObject instanceof String) {
			fill(xmldoc.getRootElement(), resolveObject(Parse.getString(dataObject, "")));
		} else {
			fill(xmldoc.getRootElement(), dataObject);
		}
		return xmldoc.getRootElement().asXML();
	}

	public Map<String, List<Map<String, Object>>> resolveObject(String dataObject) {
		String temp = dataObject;
		// Fragments without an XML declaration are wrapped in a single root so that several
		// top-level elements still parse; a document that already has a declaration is parsed as
		// is.
		if (dataObject != null && !dataObject.startsWith("<?xml")) {
			temp = String.format("<root>%s</root>", dataObject);
		}
		Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
		Document dataDoc = getDocument(temp);
		// Unparsable input yields an empty map instead of an exception, because getDocument logs
		// the error and returns null.
		if (dataDoc == null) {
			return result;
		}
		register(dataDoc.getRootElement(), result);
		// Elements without a type attribute, such as the wrapping root, collect under the empty
		// key, which is dropped here. For example, '<O type="order"><id type="integer">5</id></O>'
		// yields ORDER mapped to one record {ID=5}.
		result.remove("");
		return result;
	}

	/**
	 * Adds the element's own value children as one record under its type. For a list node it then
	 * adds one record per child; otherwise it recurses into each non-value child so that nested
	 * objects collect under their own types. Records with the same type from different places in
	 * the tree land in the same list, and an element with no value children adds no record but
	 * still creates its key.
	 */
	@SuppressWarnings("unchecked")
	private void register(Element elementRoot, Map<String, List<Map<String, Object>>> mapRoot) {
		String objectType = getObjectType(elementRoot);
		if (!mapRoot.containsKey(objectType)) {
			mapRoot.put(objectType, new ArrayList<Map<String, Object>>());
		}
		List<Map<String, Object>> list = mapRoot.get(objectType);
		Map<String, Object> valueMap = getValueMap(elementRoot);
		if (!valueMap.isEmpty()) {
			list.add(valueMap);
		}

		boolean isListNode = isListNode(elementRoot);
		if (isListNode) {
			Iterator<Element> item = elementRoot.elementIterator();
			while (item.hasNext()) {
				Element element = item.next();
				valueMap = getValueMap(element);
				if (!valueMap.isEmpty()) {
					list.add(valueMap);
				}
			}
		} else {
			Iterator<Element> item = elementRoot.elementIterator();
			while (item.hasNext()) {
				Element element = item.next();
				if (!isValueNode(element)) {
					register(element, mapRoot);
				}
			}
		}
	}

	/**
	 * Dispatches on the template element's type: list nodes are rebuilt from records, and every
	 * other node is filled in place.
	 */
	private void fill(Element root, Object source) {
		if (isListNode(root)) {
			fillListNode(root, source);
		} else {
			fillSimpleNode(root, source);
		}
	}

	/**
	 * Looks up the records for this node's type and fills from the first one only. With no
	 * records, data stays null, so typed value children are removed and string ones are left
	 * empty.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void fillSimpleNode(Element root, Object source) {
		String objectType = getObjectType(root);
		List list = (List) getObject(objectType, source);
		Object data = null;
		if (list != null && list.size() > 0) {
			data = list.get(0);
		}
		// Children to drop are collected during the loop and removed afterwards, so the element
		// list is not changed while it is being iterated.
		List<Element> eleList = new ArrayList<Element>();
		Iterator iterator = root.elementIterator();
		while (iterator.hasNext()) {
			Element ele = (Element) iterator.next();
			if (!fillValueNode(ele, data, source)) {
				eleList.add(ele);
			}
		}
		for (Element ele : eleList) {
			root.remove(ele);
		}
	}

	@SuppressWarnings("rawtypes")
	private void fillListNode(Element root, Object source) {
		// A list template with no children has no item pattern, so it is left untouched.
		if (root.elements().size() < 1) {
			return;
		}
		String objectType = getObjectType(root); // 列表节点类型
		Element firstNode = root.elements().get(0); // 记录一个实例节点来作为填充的模板
		// Every existing item, the template included, is removed so the output holds exactly one
		// item per record; when the source has no data for this type, the list ends up empty.
		while (root.elements().size() > 0) {
			root.remove(root.elements().get(0));
		}

		if (!containsObject(objectType, source)) {
			return;
		}

		@SuppressWarnings("unchecked")
		List<Object> list = (List) getObject(objectType, source);
		// Each record gets a fresh clone of the template, so three records give three items. A
		// typed value child with no value is removed from that item only.
		for (Object value : list) {
			Element target = (Element) firstNode.clone();
			Iterator valueIterator = target.elementIterator();
			List<Element> eleList = new ArrayList<Element>();
			while (valueIterator.hasNext()) {
				Element ele = (Element) valueIterator.next();
				if (!fillValueNode(ele, value, source)) {
					eleList.add(ele);
				}
			}
			for (Element ele : eleList) {
				target.remove(ele);
			}
			root.add(target);
		}
	}

	/**
	 * Returns false only when a date, integer, decimal or boolean value node ends up with no text,
	 * which tells the caller to remove it; string value nodes are kept even when empty. Non-value
	 * children are filled recursively from original, the whole top-level source, and not from the
	 * current record.
	 */
	private boolean fillValueNode(Element root, Object source, Object original) {
		if (isValueNode(root)) {
			String valueNodeName = getValueNodeName(root);
			String valueObjectKey = getObjectType(root);
			String strValue = StringUtil.getEmpty();
			if (containsProperty(valueNodeName, source)) {
				Object value = getValue(valueNodeName, source);
				strValue = Parse.getString(value, "");
				// Dates are re-formatted with the configured pattern, booleans stored as 0 or 1
				// become false or true, and non-empty integers are passed through Parse.getInt
				// with 0 as the fallback.
				if (valueObjectKey.equalsIgnoreCase(DATE)) {
					strValue = getDateString(value);
				} else if (valueObjectKey.equalsIgnoreCase(BOOLEAN)) {
					if (strValue.equals("0")) {
						strValue = Boolean.FALSE.toString();
					} else if (strValue.equals("1")) {
						strValue = Boolean.TRUE.toString();
					}
				} else if (valueObjectKey.equalsIgnoreCase(INTEGER)) {
					if (!StringUtil.isEmpty(strValue)) {
						strValue = Parse.getInt(value, 0) + StringUtil.getEmpty();
					}
				}
			}
			// An unparsable date also reaches this point as an empty string, so it removes the
			// node just as a missing property does.
			if (strValue.isEmpty() && (valueObjectKey.equalsIgnoreCase(DATE) || valueObjectKey.equalsIgnoreCase(INTEGER)
					|| valueObjectKey.equalsIgnoreCase(DECIMAL) || valueObjectKey.equalsIgnoreCase(BOOLEAN))) {
				return false;
			}
			setValueNodeValue(root, strValue);
		} else {
			fill(root, original);
		}
		return true;
	}

	private void setValueNodeValue(Element ele, String value) {
		// Old template text is cleared first, and an empty value leaves the element empty instead
		// of adding an empty CDATA section.
		ele.clearContent();
		if (value != null && !value.isEmpty()) {
			ele.add(DocumentHelper.createCDATA(value));
		}
	}

	/**
	 * Any value that Parse.getDate cannot turn into a date, and any formatting failure, gives an
	 * empty string.
	 */
	private String getDateString(Object dataValue) {
		try {
			String dateFormat = getDateFormateString();
			Date date = Parse.getDate(dataValue);
			if (date == null) {
				return "";
			}
			return DateTime.toDateString(date, dateFormat);
		} catch (Exception e) {
			return "";
		}
	}

	private void clear(Map<String, List<Map<String, Object>>> map) {
		List<Object> delList = new ArrayList<Object>();
		Iterator<String> item = map.keySet().iterator();
		while (item.hasNext()) {
			Object key = item.next();
			List<Map<String, Object>> list = map.get(key);
			if (list.isEmpty()) {
				delList.add(key);
			}
		}
		for (Object key : delList) {
			map.remove(key);
		}
	}

	public void setDateFormatString(String dateFormatString) {
		this.dateFormatString = dateFormatString;
	}

	/**
	 * The explicit format wins; otherwise the pattern comes from standardDateString, with the
	 * default pattern as the fallback argument.
	 */
	private String getDateFormateString() {
		if (!DataUtil.isNullOrEmpty(dateFormatString)) {
			return dateFormatString;
		}
		return Parse.getDateFormatString(standardDateString, DefaultDataFormatString);
	}

	public void setStandardDateString(String standardDateString) {
		// A value starting with '<' is treated as XML and only the root's trimmed text is kept, so
		// '<d> x </d>' stores 'x'.
		if (!DataUtil.isNullOrEmpty(standardDateString) && standardDateString.startsWith("<")) {
			this.standardDateString = getDocument(standardDateString).getRootElement().getTextTrim();
		} else {
			this.standardDateString = standardDateString;
		}
	}

	/**
	 * Logs any read failure and returns null instead of throwing.
	 */
	private Document getDocument(String xmlContent) {
		try {
			// external entities and DTDs are not resolved
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return reader.read(new StringReader(xmlContent));
		} catch (Exception e) {
			Loggers.error(this, e);
			return null;
		}
	}

	/**
	 * Collects only the direct value children, keyed by upper-cased element name, with values
	 * typed by their type attribute; if a name repeats, the last one wins.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getValueMap(Element element) {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		Iterator<Element> item = element.elementIterator();
		while (item.hasNext()) {
			Element child = item.next();
			if (isValueNode(child)) {
				valueMap.put(getValueNodeName(child), getValueNodeValue(child));
			}
		}
		return valueMap;
	}

	/**
	 * A null or unsupported source, or a name with no matching map key, gives the empty string.
	 * For a DataEntity the value is read through the entity set's detail for that name; for a Map
	 * the keys match case-insensitively and the first match wins.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object getValue(String propertyName, Object source) {
		if (source == null) {
			return StringUtil.getEmpty();
		}
		if (source instanceof DataEntity) {
			DataEntity bde = (DataEntity) source;
			DataObjectDetail bdod = bde.getDataEntitySet().getDataObjectDetail(propertyName);
			return bde.getValue(bdod.getMetadataobjectitem());
		}
		if (source instanceof Map) {
			Iterator keyIterator = ((Map) source).keySet().iterator();
			while (keyIterator.hasNext()) {
				String key = Parse.getString(keyIterator.next(), StringUtil.getEmpty());
				if (key.equalsIgnoreCase(propertyName)) {
					return ((Map) source).get(key);
				}
			}
		}
		return StringUtil.getEmpty();
	}

	private boolean containsObject(String key, Object value) {
		if (getObject(key, value) != null) {
			return true;
		}
		return false;
	}

	/**
	 * For a DataEngine the name is tried first as an entity set name, then as a description name,
	 * and the set's entities are returned. For a Map the key matches case-insensitively. Anything
	 * else, or no match, gives null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object getObject(String objectName, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof DataEngine) {
			// 首先使用实体对象名称去获取数据，如果找不到数据，那么就使用
			// 实体对象描述去获取数据
			DataEntitySet bdeSet = ((DataEngine) value).getDataEntitySet(objectName);
			if (bdeSet == null) {
				bdeSet = ((DataEngine) value).getsDataEntitySetByDescriptionName(objectName);
			}
			if (bdeSet != null) {
				return bdeSet.getDataEntities();
			}
		} else if (value instanceof Map) {
			Iterator keyIterator = ((Map) value).keySet().iterator();
			while (keyIterator.hasNext()) {
				String key = Parse.getString(keyIterator.next(), StringUtil.getEmpty());
				if (objectName.equalsIgnoreCase(key)) {
					return ((Map) value).get(key);
				}
			}
		}
		return null;
	}

	/**
	 * A non-empty list is judged by its first element only, so the other elements are not checked.
	 * Entities and entity sets answer through their data object details, and maps match keys
	 * case-insensitively.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean containsProperty(String propertyName, Object value) {
		if (value == null) {
			return false;
		}
		Object tempValue = value;
		if (value instanceof List && ((List) value).size() > 0) {
			tempValue = ((List) value).get(0);
		}
		if (tempValue instanceof DataEntity) {
			DataObjectDetail bdod = ((DataEntity) tempValue).getDataEntitySet().getDataObjectDetail(propertyName);
			if (bdod != null) {
				return true;
			}
		} else if (tempValue instanceof DataEntitySet) {
			DataObjectDetail bdod = ((DataEntitySet) tempValue).getDataObjectDetail(propertyName);
			if (bdod != null) {
				return true;
			}
		} else if (tempValue instanceof Map) {
			Iterator keyIterator = ((Map) tempValue).keySet().iterator();
			while (keyIterator.hasNext()) {
				String key = Parse.getString(keyIterator.next(), StringUtil.getEmpty());
				if (propertyName.equalsIgnoreCase(key)) {
					return true;
				}
			}
		}
		return false;
	}

	// the value node name is the element name in upper case
	protected String getValueNodeName(Element ele) {
		return ele.getName().toUpperCase();
	}

	/**
	 * Converts the text according to the type attribute, falling back to 0, false, 0.0 and null
	 * when integer, boolean, decimal or date text cannot be parsed; any other type returns the raw
	 * text.
	 */
	protected Object getValueNodeValue(Element ele) {
		String type = getAttribute(ele, "type");
		if (type.equalsIgnoreCase(INTEGER)) {
			return Parse.getInt(ele.getText(), 0);
		}
		if (type.equalsIgnoreCase(BOOLEAN)) {
			return Parse.getBoolean(ele.getText(), false);
		}
		if (type.equalsIgnoreCase(DECIMAL)) {
			return Parse.getDouble(ele.getText(), 0d);
		}
		if (type.equalsIgnoreCase(DATE)) {
			return Parse.getDate(ele.getText(), null);
		}
		return ele.getText();
	}

	/**
	 * Upper-cases the type and strips [], so 'order[]' and 'Order' both give ORDER; an element
	 * with no type attribute gives the empty string.
	 */
	protected String getObjectType(Element ele) {
		String type = getAttribute(ele, "type");
		return type.toUpperCase().replace("[]", StringUtil.getEmpty());
	}

	/**
	 * Attribute names match case-insensitively, and a missing attribute gives the empty string, so
	 * callers never see null here.
	 */
	@SuppressWarnings("unchecked")
	private String getAttribute(Element ele, String attributeName) {
		Iterator<Attribute> item = ele.attributeIterator();
		while (item.hasNext()) {
			Attribute attribute = item.next();
			if (attribute.getName().equalsIgnoreCase(attributeName)) {
				return attribute.getText();
			}
		}
		return StringUtil.getEmpty();
	}

	/**
	 * Any type containing [] marks a list node, whatever the element's name.
	 */
	protected boolean isListNode(Element ele) {
		String type = getAttribute(ele, "type");
		if (type.contains("[]")) {
			return true;
		}
		return false;
	}

	protected boolean isValueNode(Element ele) {
		// 使用属性type判断是否为Value的方式进行判断。
		String type = getAttribute(ele, "type");
		if (TYPELIST.contains(type.toLowerCase())) {
			return true;
		}
		return false;
	}
}
