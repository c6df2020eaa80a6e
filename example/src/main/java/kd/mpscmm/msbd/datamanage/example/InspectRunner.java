/*
 * The start: plays the platform's part for one JSON data file (see the README). It stores the
 * file's records in the stand-in (stubs/), runs each inspection unit the file lists and prints its
 * errors; with --fix after the file name, a plug-in unit's flagged bills go to fixedBizData and the
 * unit is inspected again.
 */
package kd.mpscmm.msbd.datamanage.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.business.logicsexecutor.IuValidExecutor;
import kd.mpscmm.msbd.datamanage.common.util.InspectUnitContext;

/**
 * Holds no state beyond the shared JSON reader, so each call to load resets everything a later run
 * or fix reads.
 */
public class InspectRunner {
    /**
     * Floats are read as BigDecimal, so a figure such as 1999.99 reaches the records exactly
     * rather than as the nearest double.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    /**
     * args[0] is the data file's path; "--fix" is only recognised as the second argument. Units
     * run one after another against the same stored records, and a KDBizException from one unit is
     * printed and the loop moves on to the next.
     */
    public static void main(String[] args) throws Exception {
        JsonNode root = load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        boolean fix = args.length > 1 && "--fix".equals(args[1]);
        for (JsonNode unit : root.path("units")) {
            // A unit without "plugin" prints IuValidExecutor's name, since run sends such a unit
            // through that executor when it has rules.
            System.out.println("unit " + unit.get("id") + " " + unit.path("plugin").asText(IuValidExecutor.class.getName()));
            try {
                List<OperateErrorInfo> errors = run(root, unit);
                print(errors);
                // Only plug-in units can be repaired, because fixedBizData belongs to
                // AbstractDmfPlugin; the second run reloads the records, so it shows what the
                // repair left.
                if (fix && unit.has("plugin")) {
                    System.out.println("fixed: " + fix(unit, errors));
                    print(run(root, unit));
                }
            } catch (KDBizException e) {
                System.out.println("stopped: " + e.getMessage());
            }
        }
    }

    /** Stores the file's bills, base data and units in the stand-in, in place of what it held. */
    public static JsonNode load(String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        // Clearing first keeps records from an earlier load out of this file's results.
        DataStore.clear();
        RequestContext.get().setCurrUserId(root.path("user").asLong());
        // Each key under "bills" (and "basedata") is an entity name and its array holds that
        // entity's records.
        root.path("bills").fields().forEachRemaining(e -> e.getValue().forEach(r -> DataStore.add(record(e.getKey(), r), true)));
        root.path("basedata").fields().forEachRemaining(e -> e.getValue().forEach(r -> DataStore.add(record(e.getKey(), r), false)));
        // Units are kept as records of the unit entity, so run can load them back by id, with
        // "entity" turned into a reference and "validentity" into an entry by value().
        root.path("units").forEach(unit -> DataStore.add(record(DmfSchemeExecuteHelper.INSPECT_UNIT_ENTITY, unit), false));
        return root;
    }

    /** Runs one unit: a rule unit through IuValidExecutor, a plug-in unit as the platform runs it. */
    public static List<OperateErrorInfo> run(JsonNode root, JsonNode unitNode) throws ReflectiveOperationException {
        DynamicObject unit = BusinessDataServiceHelper.load(new Object[]{unitNode.get("id").asLong()},
                EntityMetadataCache.getDataEntityType(DmfSchemeExecuteHelper.INSPECT_UNIT_ENTITY))[0];
        // The entity reference's primary key is the entity name, e.g. {"id": "pm_purorderbill"}
        // gives "pm_purorderbill".
        String entity = (String) unit.getDynamicObject("entity").getPkValue();
        List<QFilter> filters = filters(unitNode.path("filters"));
        // Any rule row makes this a rule unit; only a unit with an empty rule entry takes the
        // plug-in path below.
        if (!unit.getDynamicObjectCollection("validentity").isEmpty()) {
            JsonNode task = root.path("task");
            JsonNode shard = task.path("shard");
            // Missing limits read as 0 through asLong. "shard": [1, 2] becomes BroadcastVO(1, 2);
            // anything that is not an array means no sharding.
            InspectUnitContext context = new InspectUnitContext(task.path("maxInspectNum").asLong(), task.path("batchMaxNum").asLong(),
                    shard.isArray() ? new ShardingUtil.BroadcastVO(shard.get(0).asInt(), shard.get(1).asInt()) : null,
                    filters(task.path("filters")));
            return new IuValidExecutor(context).executeUnitLogic(unit, filters);
        }
        // The plug-in is asked for its field keys before anything is queried, then given its own
        // option object, matching the order AbstractDmfPlugin describes.
        AbstractDmfPlugin plugin = plugin(unitNode);
        PreparePropertysEventArgs args = new PreparePropertysEventArgs();
        plugin.onPreparePropertys(args);
        plugin.beginInspectOperation(plugin.getInspectOptionInfo());
        String fields = String.join(",", args.getFieldKeys());
        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        // Both hooks see the same fields and filters; the DataSet hook's errors come first and the
        // loaded-bill hook's are appended after them.
        List<OperateErrorInfo> errors = new ArrayList<>(plugin.exeInspectUnitExtPlugin(
                QueryServiceHelper.queryDataSet(InspectRunner.class.getName(), entity, fields, qFilters, null)));
        errors.addAll(plugin.exeInspectUnitExtPlugin(BusinessDataServiceHelper.load(entity, fields, qFilters, null)));
        return errors;
    }

    /** Hands the bills that the errors name to the unit's plug-in to repair; returns what it says. */
    public static String fix(JsonNode unitNode, List<OperateErrorInfo> errors) throws ReflectiveOperationException {
        // distinct keeps the order of first appearance, so a bill flagged twice (as B2 is for
        // amount and total) is loaded and handed over once.
        Object[] ids = errors.stream().map(OperateErrorInfo::getPkValue).distinct().toArray();
        String entity = unitNode.path("entity").path("id").asText();
        return plugin(unitNode).fixedBizData(BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity)));
    }

    private static AbstractDmfPlugin plugin(JsonNode unitNode) throws ReflectiveOperationException {
        // Each call builds a new instance, so fix works on a plug-in that carries no state from
        // the run before it. The class needs a no-argument constructor and must extend
        // AbstractDmfPlugin, or the reflection call or the cast throws.
        return (AbstractDmfPlugin) Class.forName(unitNode.get("plugin").asText()).getDeclaredConstructor().newInstance();
    }

    private static void print(List<OperateErrorInfo> errors) {
        System.out.println("  errors: " + errors.size());
        for (OperateErrorInfo error : errors) {
            // Through getExpMsg the title is the bill number, so a line reads number | bill id |
            // row key | message.
            System.out.println("  " + error.getTitle() + " | " + error.getPkValue() + " | " + error.getRowKey() + " | " + error.getMessage());
        }
    }

    private static List<QFilter> filters(JsonNode filters) {
        List<QFilter> list = new ArrayList<>();
        // Each filter is [property, operator, value]; the value goes through value() under the
        // property's name, so ["billno", "in", ["B", "C"]] yields a list and a yyyy-MM-dd text
        // yields a date.
        filters.forEach(f -> list.add(new QFilter(f.get(0).asText(), f.get(1).asText(), value(f.get(0).asText(), f.get(2)))));
        return list;
    }

    private static DynamicObject record(String entity, JsonNode node) {
        DynamicObject record = new DynamicObject(entity);
        node.fields().forEachRemaining(field -> record.set(field.getKey(), value(field.getKey(), field.getValue())));
        return record;
    }

    /** An object is a reference, a list of objects an entry; a "yyyy-MM-dd" text is a date. */
    private static Object value(String name, JsonNode node) {
        // A nested object becomes a record whose entity is the field's name, e.g. "currency":
        // {"id": 1} is a "currency" record with id 1.
        if (node.isObject()) {
            return record(name, node);
        }
        // An empty array counts as an entry with no rows, not as an empty list.
        if (node.isArray() && (node.isEmpty() || node.get(0).isObject())) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            node.forEach(row -> rows.add(record(name, row)));
            return rows;
        }
        // An array of plain values, such as the operand of an "in" filter, becomes a list of
        // converted items.
        if (node.isArray()) {
            List<Object> items = new ArrayList<>();
            node.forEach(item -> items.add(value(name, item)));
            return items;
        }
        if (node.isTextual()) {
            String text = node.asText();
            // Only the exact pattern is a date; any other text stays a string. A text such as
            // "2026-13-01" fits the pattern and makes valueOf throw.
            return text.matches("\\d{4}-\\d{2}-\\d{2}") ? java.sql.Date.valueOf(text) : text;
        }
        // 100 becomes the Long 100, 1.0000 a BigDecimal, true a Boolean; JSON null and anything
        // else become null.
        return node.isIntegralNumber() ? (Object) node.asLong() : node.isNumber() ? node.decimalValue()
                : node.isBoolean() ? (Object) node.asBoolean() : null;
    }
}
