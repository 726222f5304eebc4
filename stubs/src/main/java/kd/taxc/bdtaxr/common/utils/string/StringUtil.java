// Stand-in for the tax base module's second string utility (utils package): the commons-lang3 string tests and joins.
package kd.taxc.bdtaxr.common.utils.string;

import org.apache.commons.lang3.StringUtils;

public class StringUtil extends StringUtils {
}
