// Stand-in for the platform's FilterBuilder: turns a FilterCondition into a QFilter and a readable text.
// Compare types as the app's conditions spell them: 17 in, 105 equals, 67 equals (base data by id when given),
// 1103 empty; a row's Logic joins it to the next row (0 and, 1 or); brackets group rows.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private FilterObject filterObject;
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    public void buildFilter() {
        buildFilter(false);
    }

    public void buildFilter(boolean ignoreInvalid) {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            for (int k = 0; k < count(r.getLeftBracket(), '('); k++) {
                tokens.add("(");
            }
            tokens.add(r);
            for (int k = 0; k < count(r.getRightBracket(), ')'); k++) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(r.getLogic()) ? "OR" : "AND");
            }
        }
        pos = 0;
        Object[] built = tokens.isEmpty() ? new Object[]{null, ""} : orExpr();
        filterObject = new FilterObject((QFilter) built[0], (String) built[1]);
    }

    public QFilter getQFilter() {
        return filterObject == null ? null : filterObject.getQFilter();
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    private Object[] orExpr() {
        Object[] left = andExpr();
        while (pos < tokens.size() && "OR".equals(tokens.get(pos))) {
            pos++;
            Object[] right = andExpr();
            left = new Object[]{((QFilter) left[0]).or((QFilter) right[0]), left[1] + " OR " + right[1], false};
        }
        return left;
    }

    // AND binds tighter than OR; a bracketed group is kept whole as a nested filter, never used as the base.
    private Object[] andExpr() {
        List<Object[]> parts = new ArrayList<>();
        parts.add(primary());
        while (pos < tokens.size() && "AND".equals(tokens.get(pos))) {
            pos++;
            parts.add(primary());
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        Object[] base = parts.stream().filter(p -> !Boolean.TRUE.equals(p[2])).findFirst().orElse(null);
        QFilter result = base == null ? QFilter.isNotNull("id") : (QFilter) base[0];
        List<String> texts = new ArrayList<>();
        for (Object[] p : parts) {
            if (p != base) {
                result = result.and((QFilter) p[0]);
            }
            texts.add((String) p[1]);
        }
        return new Object[]{result, String.join(" AND ", texts), false};
    }

    private Object[] primary() {
        Object t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object[] inner = orExpr();
            if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                pos++;
            }
            return new Object[]{inner[0], "(" + inner[1] + ")", true};
        }
        return row((SimpleFilterRow) t);
    }

    private Object[] row(SimpleFilterRow row) {
        String field = row.getFieldName();
        List<Object> values = row.getValue() == null ? new ArrayList<>()
                : row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
        List<Object> ids = row.getBaseDataIds() == null ? new ArrayList<>()
                : row.getBaseDataIds().stream().map(FilterValue::getValue).collect(Collectors.toList());
        String type = row.getCompareType();
        if ("1103".equals(type)) {
            return new Object[]{QFilter.isNull(field), field + " is empty", false};
        }
        if ("67".equals(type) && !ids.isEmpty()) {
            String idField = field.contains(".") ? field.substring(0, field.lastIndexOf('.')) + ".id" : field;
            List<Object> longIds = ids.stream().map(v -> (Object) Long.valueOf(String.valueOf(v))).collect(Collectors.toList());
            return new Object[]{new QFilter(idField, "in", longIds), field + " = " + values, false};
        }
        if ("17".equals(type) || values.size() > 1) {
            return new Object[]{new QFilter(field, "in", values), field + " in " + values, false};
        }
        Object v = values.isEmpty() ? null : values.get(0);
        return new Object[]{new QFilter(field, "=", v), field + " = " + v, false};
    }

    private static int count(String s, char c) {
        return s == null ? 0 : (int) s.chars().filter(ch -> ch == c).count();
    }
}
