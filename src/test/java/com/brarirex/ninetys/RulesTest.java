/*
 * Checks that every int field of R's nested classes that Resources can resolve by name equals the
 * id Resources gives for that name. It also spot-checks the validators of Tool and the mapping
 * between user ids and IM names.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.brarirex.ninetys.global.Tool;

import java.lang.reflect.Field;

import org.junit.Test;

/** The resource numbers R.java gives, and the rules of Tool that jobs rest on. */
public class RulesTest extends AppTest {

	@Test
	public void resourcesHaveTheirPinnedNumbers() throws Exception {
		Resources res = app.getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), app.getPackageName());
				// Non-int fields and names that do not resolve (id 0) are skipped; requiring more
				// than 400 checks keeps the loop from passing with almost nothing compared.
				if (f.getType() == int.class && id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					checked++;
				}
			}
		}
		assertTrue(checked > 400);
	}

	@Test
	public void toolRules() {
		assertTrue(Tool.isPsd("abc123") && Tool.isPsd("Abcdef1234567890"));
		// From the examples, 6 and 16 characters pass, while 5 characters, 17 characters and a
		// space fail.
		assertFalse(Tool.isPsd("abc12") || Tool.isPsd("abc 123") || Tool.isPsd("Abcdef12345678901"));
		assertTrue(Tool.isCode("0123"));
		// Only exactly four digits pass: three, five and a letter all fail.
		assertFalse(Tool.isCode("123") || Tool.isCode("12a4") || Tool.isCode("12345"));
		assertTrue(Tool.isPhone("13800000000"));
		// Eleven digits starting with 1 pass, and a leading 2 or a length of ten or twelve fails.
		assertFalse(Tool.isPhone("23800000000") || Tool.isPhone("1380000000") || Tool.isPhone("138000000001"));
		assertEquals("jmsg12", Tool.idToMsg("12"));
		// idToMsg adds the "jmsg" prefix and msgToId removes it.
		assertEquals("12", Tool.msgToId(Tool.idToMsg("12")));
	}
}
