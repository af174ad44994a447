package kd.bos.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Runs a job through the runner on a sample world whose file store is the given folder; gives the printed lines. */
final class JobRun {
    private JobRun() {
    }

    static List<String> run(String job, String worldFile, Path store, String... options) throws Exception {
        return run(job, world(worldFile, store), options);
    }

    static List<String> run(String job, JSONObject world, String... options) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Runner.run(job, World.load(world), List.of(options), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        return List.of(bytes.toString(StandardCharsets.UTF_8).split("\\R"));
    }

    /** The sample world as the runner reads it, its file store the given folder. */
    static JSONObject world(String worldFile, Path store) throws Exception {
        JSONObject json = JSON.parseObject(Files.readString(Path.of(worldFile), StandardCharsets.UTF_8), Feature.OrderedField);
        json.put("fileStore", store.toString());
        return json;
    }
}
