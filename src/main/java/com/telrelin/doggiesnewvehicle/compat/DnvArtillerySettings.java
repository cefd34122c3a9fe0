/*
 * Turns turret turn rates and light-gun HE radii into a strict properties file, then applies them
 * to vehicle JSON. Defaults come from the vehicle JSON packed inside the jar. load writes a
 * template the first time, and parse then accepts only a complete, in-range file. apply
 * deep-copies the matching vehicle JSON and writes the turn speed back in per-tick units, plus the
 * HE radius for light guns.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class DnvArtillerySettings {
    public static final String FILE = "dnv-artillery-turrets-v1.properties";
    /**
     * Fixes which vehicles get keys, and in what order they appear in the template.
     */
    private static final String[] MODELS = {
            "dragon_bofors_twin", "dragon_bofors_quad", "dragon_flak38", "dragon_flak88",
            "m1_yunlong", "dragon_flak40", "50_changfeng_cannon", "storm_turret",
            "jingzhe_turret"
    };
    private final Map<String, Double> values;

    /**
     * Map.copyOf makes the held map immutable; it does not keep the LinkedHashMap order.
     */
    private DnvArtillerySettings(Map<String, Double> values) {this.values = Map.copyOf(values);}

    /**
     * TurretTurnSpeed is read as [pitch, yaw] in degrees per tick and multiplied by 20 for 20 TPS,
     * so 0.5 becomes 10 degrees per second. Light models also get a one-block HE radius. A missing
     * resource raises IllegalStateException.
     */
    public static Map<String, Double> defaults() {
        LinkedHashMap<String, Double> values = new LinkedHashMap<>();
        for (String model : MODELS) {
            try (InputStream in = DnvArtillerySettings.class.getResourceAsStream(
                    "/data/doggievehicle/sbw/vehicles/" + model + ".json")) {
                if (in == null) {throw new IllegalStateException("Missing turret defaults: " + model);}
                JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                JsonArray speed = json.getAsJsonArray("TurretTurnSpeed");
                values.put(model + ".pitch-degrees-per-second", speed.get(0).getAsDouble() * 20);
                values.put(model + ".yaw-degrees-per-second", speed.get(1).getAsDouble() * 20);
                if (light(model)) {values.put(model + ".he-radius-blocks", 1D);}
            } catch (IOException failure) {throw new IllegalStateException(model, failure);}
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * CREATE_NEW writes the template only when the file is absent. The size is checked in bytes
     * before the file is read, and parse then checks the character count.
     */
    public static DnvArtillerySettings load(Path directory) throws IOException {
        Path file = directory.resolve(FILE);
        Map<String, Double> defaults = defaults();
        if (!Files.exists(file)) {
            Files.createDirectories(directory);
            Files.writeString(file, template(defaults), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        }
        if (Files.size(file) > 32_768) {
            throw new IllegalArgumentException(FILE + "：文件超过32KiB");
        }
        return parse(Files.readString(file, StandardCharsets.UTF_8), defaults);
    }

    public static DnvArtillerySettings packaged() {return new DnvArtillerySettings(defaults());}

    public static DnvArtillerySettings parse(String text, Map<String, Double> defaults) throws IOException {
        if (text.length() > 32_768) {
            throw new IllegalArgumentException(FILE + "：文件过长");
        }
        // Properties.load calls put for every line, so a key written twice throws here instead of
        // the last one silently winning.
        Properties properties = new Properties() {
            @Override public synchronized Object put(Object key, Object value) {
                if (containsKey(key)) {throw new IllegalArgumentException(FILE + "：重复参数 " + key);}
                return super.put(key, value);
            }
        };
        properties.load(new StringReader(text));
        HashSet<String> expected = new HashSet<>(defaults.keySet());
        expected.add("schema");
        // The key set must equal the defaults plus schema exactly, so a missing key and an extra
        // key are both rejected, and schema must be the literal "1".
        if (!properties.stringPropertyNames().equals(expected)
                || !"1".equals(properties.getProperty("schema"))) {
            throw new IllegalArgumentException(FILE + "：参数缺失、未知参数或schema不为1；请与默认文件核对");
        }
        LinkedHashMap<String, Double> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : defaults.entrySet()) {
            String key = entry.getKey();
            double value;
            try {
                value = Double.parseDouble(properties.getProperty(key));
            } catch (NumberFormatException failure) {
                throw new IllegalArgumentException(FILE + "：" + key + " 必须为数字", failure);
            }
            // Radius keys are limited to 0–16 and rate keys to 0–360. NaN and infinity are
            // rejected, so a yaw of 400 fails and so does a radius of -1.
            double maximum = key.endsWith("he-radius-blocks") ? 16D : 360D;
            if (!Double.isFinite(value) || value < 0D || value > maximum) {
                throw new IllegalArgumentException(FILE + "：" + key + " 必须在0～"
                        + maximum + "之间且为有限数");
            }
            parsed.put(key, value);
        }
        return new DnvArtillerySettings(parsed);
    }

    /**
     * The file opens with a fixed header and schema=1. Then each key gets a comment that starts
     * with its model prefix (the text before the first dot), followed by its default and a
     * key=value line, in the defaults map's order.
     */
    public static String template(Map<String, Double> defaults) {
        StringBuilder text = new StringBuilder("""
                # DNV炮塔参数。UTF-8；schema是格式版本，与模组版本无关。
                # 单人由本人修改；多人只读取服务端/服主文件，客户端文件不能提高服务器炮速。
                # 首次使用需要包含此功能的新模组；之后修改本文件无需改JAR。
                # 优先级：包内/数据包默认 < 本文件。保存后完全重启游戏或专服；不支持热重载。
                # 对已有及新部署炮塔的原生数据均生效；不改库存、弹药数量、RPM或世界存档。
                # 错误时整份回退包内默认并输出中文错误；不会部分生效。无运行中重载，无last-valid替换。
                # 恢复：停服，另存本文件作备份，移走本文件后重启生成默认；备份放在本目录外。
                schema=1
                """);
        defaults.forEach((key, value) -> {
            boolean radius = key.endsWith("he-radius-blocks");
            text.append("\n# ").append(key.substring(0, key.indexOf('.'))).append(radius
                    ? " HE爆炸半径；单位格；范围0～16，0关闭爆炸范围；不附点火。增大会扩大伤害/破块范围和扫描成本。"
                    : key.contains(".yaw-") ? " 水平回转上限；单位度/秒；范围0～360，0停止水平转向。"
                            : " 俯仰转速上限；单位度/秒；范围0～360，0停止俯仰转向。");
            if (!radius) {text.append(" 20TPS时除20传入原生度/tick，近目标受原生插值/射界和FE限制；不改变射速或FE单价。");}
            text.append(" 默认=").append(value).append("。\n").append(key).append('=').append(value).append('\n');
        });
        return text.toString();
    }

    /**
     * Returns the very same input when the id, the Weapons entry or the model does not match;
     * DnvArtilleryConfiguration relies on this identity. Any other case deep-copies first, so the
     * caller's object is never changed.
     */
    public JsonObject apply(String id, JsonObject input) {
        if (!id.startsWith("doggievehicle:") || !input.has("Weapons")) {return input;}
        String model = id.substring("doggievehicle:".length());
        if (!values.containsKey(model + ".yaw-degrees-per-second")) {return input;}
        JsonObject result = input.deepCopy();
        JsonArray speed = new JsonArray();
        // Converts back to per tick: 10 degrees per second becomes 0.5, in the [pitch, yaw] order
        // of the packaged JSON.
        speed.add(values.get(model + ".pitch-degrees-per-second") / 20D);
        speed.add(values.get(model + ".yaw-degrees-per-second") / 20D);
        result.add("TurretTurnSpeed", speed);
        // Only the Override entries in Weapons.Main.AmmoType whose ShellType is "HE" get the
        // radius. Entries that are not objects, or that have no Override object, are left as they
        // are.
        if (light(model)) {
            JsonObject main = result.getAsJsonObject("Weapons").getAsJsonObject("Main");
            JsonElement ammo = main == null ? null : main.get("AmmoType");
            if (ammo == null || !ammo.isJsonArray()) {return result;}
            for (JsonElement value : ammo.getAsJsonArray()) {
                if (!value.isJsonObject()) {continue;}
                JsonElement overrideValue = value.getAsJsonObject().get("Override");
                if (overrideValue == null || !overrideValue.isJsonObject()) {continue;}
                JsonObject override = overrideValue.getAsJsonObject();
                JsonElement shell = override.get("ShellType");
                if (shell != null && shell.isJsonPrimitive() && "HE".equals(shell.getAsString())) {
                    override.addProperty("ExplosionRadius", values.get(model + ".he-radius-blocks"));
                }
            }
        }
        return result;
    }

    /**
     * Only these three models get a he-radius-blocks key, in both defaults and apply.
     */
    private static boolean light(String model) {
        return model.equals("dragon_bofors_twin") || model.equals("dragon_bofors_quad")
                || model.equals("dragon_flak38");
    }
}
