// Stand-in for the tax base module's string utility: the commons-lang3 string tests, splits and joins.
package kd.taxc.bdtaxr.common.util.string;

import org.apache.commons.lang3.StringUtils;

public class StringUtil extends StringUtils {
}
