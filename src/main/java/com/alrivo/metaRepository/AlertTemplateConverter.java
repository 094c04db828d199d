/*
 * Supplies the inherited PropertyDefConverter logic with a Jackson type reference describing a
 * String-keyed map of alert template definitions.
 */
package com.alrivo.metaRepository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.alrivo.runtime.meta.MetaInfo;

import java.util.Map;

public class AlertTemplateConverter extends PropertyDefConverter {
  private static final long serialVersionUID = -525698149275529479L;
  
  @Override
  TypeReference<?> getTypeReference() {
    return new TypeReference<Map<String, MetaInfo.AlertTemplateDef>>() {};
  }

}
