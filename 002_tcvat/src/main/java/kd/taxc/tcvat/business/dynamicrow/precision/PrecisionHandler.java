/*
 * Declares the contract that turns a declaration request into a map of entity fields keyed by
 * string.
 */
package kd.taxc.tcvat.business.dynamicrow.precision;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public interface PrecisionHandler {

    Map<String, EntityField> handle(DeclareRequestModel requestModel);
}
