/*
 * Checks that a map of alert templates keyed by name survives conversion to the stored column form
 * and back unchanged, that an empty column reads back as null, and that column text cut off
 * partway raises a ConversionException.
 */
package com.alrivo.metaRepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.persistence.exceptions.ConversionException;
import org.junit.jupiter.api.Test;

import com.alrivo.runtime.meta.MetaInfo;

class AlertTemplateConverterTest {

	@Test
	void alertTemplatesSurviveTheColumnAndBadTextFails() {
		AlertTemplateConverter converter = new AlertTemplateConverter();
		MetaInfo.AlertTemplateDef def = new MetaInfo.AlertTemplateDef();
		def.construct("HighCpu", "cpu", "GT", "90", "email", "ops@example.com", "cpu high", "60", "true");
		Map<String, MetaInfo.AlertTemplateDef> templates = new LinkedHashMap<>();
		templates.put("HighCpu", def);

		// Both directions pass a null session, so the result depends only on the value given.
		Object column = converter.convertObjectValueToDataValue(templates, null);
		assertEquals(templates, converter.convertDataValueToObjectValue(column, null));
		assertNull(converter.convertDataValueToObjectValue("", null));
		// The text opens an object and its first key but ends before the value, so it cannot be
		// parsed.
		assertThrows(ConversionException.class, () -> converter.convertDataValueToObjectValue("{\"HighCpu\":", null));
	}
}
