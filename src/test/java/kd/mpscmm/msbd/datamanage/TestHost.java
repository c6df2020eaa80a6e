package kd.mpscmm.msbd.datamanage;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.mpscmm.msbd.datamanage.example.InspectRunner;

/** Runs a data file's first unit through the example's host steps. */
public final class TestHost {
    public static List<OperateErrorInfo> run(String json) throws Exception {
        JsonNode root = InspectRunner.load(json);
        return InspectRunner.run(root, root.path("units").get(0));
    }

    /** A data file holding the bills of one entity and a unit of the plug-in on them. */
    public static String pluginFile(String plugin, String entity, String bills) {
        return """
                {"user": 1001, "bills": {"%s": [%s]},
                 "units": [{"id": 1, "entity": {"id": "%s"}, "plugin": "%s"}]}""".formatted(entity, bills, entity, plugin);
    }

    /** "bill number|bill id|entry id" of each error, in order. */
    public static List<String> keys(List<OperateErrorInfo> errors) {
        return errors.stream().map(e -> e.getTitle() + "|" + e.getPkValue() + "|" + e.getRowKey()).toList();
    }
}
