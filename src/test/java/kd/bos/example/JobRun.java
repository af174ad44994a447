package kd.bos.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Runs a job through the runner on a sample world whose file store is the given folder; gives the printed lines. */
final class JobRun {
    private JobRun() {
    }

    static List<String> run(String job, String worldFile, Path store, String... options) throws Exception {
        JSONObject json = JSON.parseObject(Files.readString(Path.of(worldFile), StandardCharsets.UTF_8));
        json.put("fileStore", store.toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Runner.run(job, World.load(json), List.of(options), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        return List.of(bytes.toString(StandardCharsets.UTF_8).split("\\R"));
    }
}
