/*
 * Tests how BPMObjectConverter fills an XML template from data given as XML, as a map of row lists
 * or as a DataEngine, how it turns data XML into rows keyed by type, and what compositeObject
 * returns. The shared template is an Order with typed child nodes and an Item[] list holding two
 * Item nodes. Filled values are written as CDATA, and integer, boolean and date values are
 * rewritten into fixed forms.
 */
package com.melnelor.dcc.bpm.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnelor.dcc.bde.engine.DataEngine;
import com.melnelor.dcc.bde.engine.DataEntitySet;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BPMObjectConverterTest {
	/**
	 * The Item[] node holds two Item templates, the second one without a qty node.
	 */
	private static final String TEMPLATE = "<order type=\"Order\"><id type=\"integer\"/><title type=\"string\"/>"
			+ "<paid type=\"boolean\"/><amount type=\"decimal\"/><created type=\"date\"/>"
			+ "<items type=\"Item[]\"><item type=\"Item\"><name type=\"string\"/><qty type=\"integer\"/></item>"
			+ "<item type=\"Item\"><name type=\"string\"/></item></items></order>";

	private final BPMObjectConverter converter = new BPMObjectConverter();

	/**
	 * Builds a row map from alternating key and value arguments; an odd argument count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put((String) pairs[i], pairs[i + 1]);
		}
		return row;
	}

	@Test
	public void fillsFromDataXml() {
		String data = "<order type=\"Order\"><id type=\"integer\">7</id><paid type=\"boolean\">1</paid>"
				+ "<items type=\"Item[]\"><item type=\"Item\"><name type=\"string\">pen</name><qty type=\"integer\">2</qty></item>"
				+ "<item type=\"Item\"><name type=\"string\">ink</name><qty type=\"integer\">5</qty></item></items></order>";
		String xml = converter.fillingObject(TEMPLATE, data);
		// Data values are wrapped in CDATA and the boolean 1 becomes true; title, absent from the
		// data, stays an empty node, while amount and created are dropped.
		assertEquals("<order type=\"Order\"><id type=\"integer\"><![CDATA[7]]></id><title type=\"string\"/>"
				+ "<paid type=\"boolean\"><![CDATA[true]]></paid><items type=\"Item[]\">"
				+ "<item type=\"Item\"><name type=\"string\"><![CDATA[pen]]></name><qty type=\"integer\"><![CDATA[2]]></qty></item>"
				+ "<item type=\"Item\"><name type=\"string\"><![CDATA[ink]]></name><qty type=\"integer\"><![CDATA[5]]></qty></item>"
				+ "</items></order>", xml);
	}

	@Test
	public void fillsFromMapRewritingIntegersBooleansAndDates() {
		Map<String, Object> data = new HashMap<String, Object>();
		// Map keys match node names regardless of case, so ID fills id; 12.0 is written as the
		// integer 12 and 0 as false.
		data.put("order", Arrays.asList(row("ID", "12.0", "paid", "0", "amount", "", "created", "2026-01-31 10:20:30")));
		// The date pattern is taken from this sample's text, so created is written in the sample's
		// year/month/day hour:minute form, without seconds.
		converter.setStandardDateString("<sample>2026/01/31 10:20</sample>");
		String xml = converter.fillingObject(TEMPLATE, data);
		assertTrue(xml, xml.contains("<id type=\"integer\"><![CDATA[12]]></id>"));
		assertTrue(xml, xml.contains("<paid type=\"boolean\"><![CDATA[false]]></paid>"));
		assertTrue(xml, xml.contains("<created type=\"date\"><![CDATA[2026/01/31 10:20]]></created>"));
		// an empty typed node is dropped, an empty string node kept, a list without data emptied
		assertFalse(xml, xml.contains("amount"));
		assertTrue(xml, xml.contains("<title type=\"string\"/>"));
		assertTrue(xml, xml.contains("<items type=\"Item[]\"/>"));
	}

	@Test
	public void defaultDatePatternKeepsMilliseconds() {
		// Without a sample date string, the expected output keeps milliseconds and a GMT+08:00
		// offset; the 250 ms added here appear as .250.
		Date created = new GregorianCalendar(2026, Calendar.DECEMBER, 12, 9, 30, 15).getTime();
		created.setTime(created.getTime() + 250);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("order", Arrays.asList(row("created", created)));
		String xml = converter.fillingObject(TEMPLATE, data);
		assertTrue(xml, xml.contains("<![CDATA[2026/12/12 09:30:15.250 GMT+08:00]]>"));
	}

	@Test
	public void fillsFromDataEngineByNameOrDescription() {
		DataEngine engine = new DataEngine();
		// Entity sets are matched to template nodes by name or by description: Order matches
		// order, and OrderLine matches through its description, Item.
		DataEntitySet orders = new DataEntitySet("Order", "订单", "id", "title");
		orders.addDataEntity(row("id", 3, "title", "office"));
		engine.addDataEntitySet(orders);
		DataEntitySet lines = new DataEntitySet("OrderLine", "Item", "name");
		lines.addDataEntity(row("name", "pen"));
		lines.addDataEntity(row("name", "ink"));
		engine.addDataEntitySet(lines);
		String xml = converter.fillingObject(TEMPLATE, engine);
		assertTrue(xml, xml.startsWith("<order type=\"Order\"><id type=\"integer\"><![CDATA[3]]></id>"
				+ "<title type=\"string\"><![CDATA[office]]></title><items"));
		assertTrue(xml, xml.endsWith("<item type=\"Item\"><name type=\"string\"><![CDATA[pen]]></name></item>"
				+ "<item type=\"Item\"><name type=\"string\"><![CDATA[ink]]></name></item></items></order>"));
	}

	@Test
	public void resolvesDataXmlIntoRowsByType() {
		Map<String, List<Map<String, Object>>> result = converter.resolveObject("<order type=\"Order\">"
				+ "<id type=\"Integer\">7</id><items type=\"item[]\"><item type=\"Item\"><name type=\"string\">pen</name></item>"
				+ "<item type=\"Item\"><name type=\"string\">ink</name></item></items></order><note type=\"Note\"/>");
		// Table keys and column names come out upper-case, and the integer text 7 becomes the
		// number 7.
		assertEquals(Arrays.asList(row("ID", 7)), result.get("ORDER"));
		assertEquals(Arrays.asList(row("NAME", "pen"), row("NAME", "ink")), result.get("ITEM"));
		// A typed node with no children gives an empty row list, and no entry is made under an
		// empty key.
		assertTrue(result.get("NOTE").isEmpty());
		assertFalse(result.containsKey(""));
	}

	@Test
	public void compositeObjectReturnsTheTemplate() {
		// The data argument is ignored; the result is the template text behind an XML declaration.
		String xml = converter.compositeObject("<a type=\"A\"><b type=\"string\">x</b></a>", "<ignored/>");
		assertTrue(xml, xml.startsWith("<?xml"));
		assertTrue(xml, xml.endsWith("<a type=\"A\"><b type=\"string\">x</b></a>"));
	}
}
