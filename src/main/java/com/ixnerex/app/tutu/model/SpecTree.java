/*
 * Parses a recursive spec tree from JSON, where fields hold options and options hold child fields.
 * It derives per-depth level lists from two kinds of caller-owned state. Range selection is a map
 * from field id to a boolean array indexed by option position. Buyer choice is a map from field id
 * to a single option index. Both derivations group same-named fields at each depth and descend
 * only through chosen options' children, capped at 12 levels. The fill methods re-derive levels on
 * each pass because a new entry can expose deeper fields, and the v2 range JSON written by
 * toRangeJson is read back by allowOf into the option-id set that trims buyer levels.
 */
package com.ixnerex.app.tutu.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 规格树（递归多级下拉：规格字段 → 选项 → 子字段 → …）的纯逻辑，无 Android API 依赖。
 * 解析、按同名归组、区间级→买家级的动态推导、开关/补齐/裁剪/清空，全是纯函数。
 */
public class SpecTree {

    public static class SpecField {
        public int id;
        public String name = "";
        /**
         * Defaults to 1 when absent; rangeLevels skips type 3 only among child fields, so a type 3
         * root still appears there, and buyerLevels descends into type 3 children normally.
         */
        public int type = 1;          // type 3 不参与区间级
        public boolean required = true;
        public List<SpecOp> options = new ArrayList<>();
    }

    public static class SpecOp {
        public int id;
        public String name = "";
        public List<SpecField> children = new ArrayList<>();
    }

    /** 一个“层级项”：同名字段 + 合并后的选项名 */
    public static class Group {
        public String name = "";
        public List<SpecField> fields = new ArrayList<>();
        /**
         * Union of option names across the group's fields in first-seen order; buyerLevels may
         * replace it with a trimmed, possibly empty list.
         */
        public List<String> optNames = new ArrayList<>();
    }

    /** 递归解析规格树，丢空节点 */
    public static List<SpecField> parse(JSONArray arr) {
        List<SpecField> list = new ArrayList<>();
        // A null array gives an empty list, which also ends the recursion for options that have no
        // "children" key.
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject fo = arr.optJSONObject(i);
            if (fo == null) continue;
            SpecField f = new SpecField();
            // Fields without an id all get 0 and therefore share one entry in the id-keyed
            // selection maps.
            f.id = fo.optInt("id", 0);
            f.name = fo.optString("name", "");
            f.type = fo.optInt("type", 1);
            f.required = fo.optInt("required", 1) == 1;
            JSONArray ops = fo.optJSONArray("options");
            if (ops != null) {
                for (int j = 0; j < ops.length(); j++) {
                    JSONObject oo = ops.optJSONObject(j);
                    if (oo == null) continue;
                    SpecOp op = new SpecOp();
                    op.id = oo.optInt("id", 0);
                    op.name = oo.optString("name", "");
                    // Recursion follows the JSON nesting with no depth limit here, unlike the
                    // 12-level cap in the level derivations.
                    op.children = parse(oo.optJSONArray("children"));
                    f.options.add(op);
                }
            }
            list.add(f);
        }
        return list;
    }

    /** 同名字段归组，聚合出现过的选项名（保序去重） */
    public static List<Group> groups(List<SpecField> fields) {
        List<Group> res = new ArrayList<>();
        // The map finds a name's group and res keeps first-appearance order; e.g. field A "Server"
        // with options [x,y] and field B "Server" with [y,z] give one group with fields [A,B] and
        // optNames [x,y,z].
        Map<String, Group> map = new HashMap<>();
        for (SpecField f : fields) {
            Group g = map.get(f.name);
            if (g == null) {
                g = new Group();
                g.name = f.name;
                map.put(f.name, g);
                res.add(g);
            }
            g.fields.add(f);
            for (SpecOp op : f.options) {
                if (!g.optNames.contains(op.name)) g.optNames.add(op.name);
            }
        }
        return res;
    }

    /** 由区间级选中动态推导出逐级 Group 列表（父选中的字段才产生子层），最多 12 层 */
    public static List<List<Group>> rangeLevels(List<SpecField> roots, Map<Integer, boolean[]> selected) {
        List<List<Group>> levels = new ArrayList<>();
        List<SpecField> cur = new ArrayList<>(roots);
        int depth = 0;
        while (!cur.isEmpty() && depth < 12) {
            List<Group> lv = groups(cur);
            levels.add(lv);
            List<SpecField> next = new ArrayList<>();
            Set<Integer> added = new HashSet<>();
            for (Group g : lv) {
                for (SpecField f : g.fields) {
                    // A field with no entry adds nothing to the next level, and positions past the
                    // array's length count as unselected.
                    boolean[] sel = selected.get(f.id);
                    if (sel == null) continue;
                    for (int i = 0; i < f.options.size(); i++) {
                        if (i >= sel.length || !sel[i]) continue;
                        List<SpecField> kids = f.options.get(i).children;
                        for (SpecField k : kids) {
                            if (k.type == 3) continue; // type 3 不参与区间级
                            // The id set stops a child shared by several selected options from
                            // being listed twice at this depth; the same id can still appear at
                            // another depth.
                            if (added.add(k.id)) next.add(k);
                        }
                    }
                }
            }
            cur = next;
            depth++;
        }
        return levels;
    }

    /** 买家级候选：在 roots 每级按用户对该级的单选选择，推导下一级字段集，最多 12 层。
     *  allow(区间范围 id 集合)非空时，同时把每级选项名裁剪为至少有一个 id∈allow
     *  的选项名子集。 */
    public static List<List<Group>> buyerLevels(List<SpecField> roots, Map<Integer, Integer> choices,
                                                Set<Integer> allow) {
        List<List<Group>> levels = new ArrayList<>();
        List<SpecField> cur = new ArrayList<>(roots);
        int depth = 0;
        while (!cur.isEmpty() && depth < 12) {
            List<Group> lv = groups(cur);
            // A null or empty allow set means no trimming, so every merged option name stays.
            if (allow != null && !allow.isEmpty()) {
                for (Group g : lv) {
                    List<String> kept = new ArrayList<>();
                    for (String nm : g.optNames) {
                        boolean ok = false;
                        for (SpecField f : g.fields) {
                            for (SpecOp op : f.options) {
                                // A name is kept if any field in the group has an option with that
                                // name whose id is allowed; e.g. allow {7} with options Red(7) and
                                // Blue(8) keeps only [Red].
                                if (op.name.equals(nm) && allow.contains(op.id)) { ok = true; break; }
                            }
                            if (ok) break;
                        }
                        if (ok) kept.add(nm);
                    }
                    g.optNames = kept; // 可能为 0 项
                }
            }
            // Trimming changes only optNames; the descent below still follows choices even when
            // the chosen option's id is outside allow.
            levels.add(lv);
            List<SpecField> next = new ArrayList<>();
            Set<Integer> added = new HashSet<>();
            for (Group g : lv) {
                for (SpecField f : g.fields) {
                    Integer idx = choices.get(f.id);
                    // The choice is an option position within this field, not a name; a missing,
                    // negative or too-large index stops descent through that field.
                    if (idx == null || idx < 0 || idx >= f.options.size()) continue;
                    List<SpecField> kids = f.options.get(idx).children;
                    for (SpecField k : kids) {
                        if (added.add(k.id)) next.add(k);
                    }
                }
            }
            cur = next;
            depth++;
        }
        return levels;
    }

    /** 某选项名在该组任一字段上是否为选中 */
    public static boolean isOn(Group g, String n, Map<Integer, boolean[]> selected) {
        for (SpecField f : g.fields) {
            boolean[] s = selected.get(f.id);
            if (s == null) continue;
            for (int i = 0; i < f.options.size(); i++) {
                if (i < s.length && s[i] && f.options.get(i).name.equals(n)) return true;
            }
        }
        return false;
    }

    /** 反转该组某选项名在各字段的选中 */
    public static void toggle(Group g, String n, Map<Integer, boolean[]> selected) {
        // The new value inverts the group-wide state: if the name is on in any field it is turned
        // off in all of them, otherwise on in all.
        boolean nv = !isOn(g, n, selected);
        for (SpecField f : g.fields) {
            boolean[] s = selected.get(f.id);
            // Fields without an entry get an all-false array first, and a shorter one is widened
            // to the option count. The entry then counts as present for selectAll, selectFirst
            // and applyRange, which only fill missing fields.
            if (s == null || s.length < f.options.size()) { s = java.util.Arrays.copyOf(s == null ? new boolean[0] : s, f.options.size()); selected.put(f.id, s); }
            for (int i = 0; i < f.options.size(); i++) {
                if (f.options.get(i).name.equals(n)) s[i] = nv;
            }
        }
    }

    /** 该组各字段全选/全不选 */
    public static void setAll(Group g, boolean on, Map<Integer, boolean[]> selected) {
        for (SpecField f : g.fields) {
            boolean[] s = selected.get(f.id);
            // Unlike toggle, an existing shorter array is not widened, so only positions within
            // its current length are set.
            if (s == null) { s = new boolean[f.options.size()]; selected.put(f.id, s); }
            for (int i = 0; i < s.length; i++) s[i] = on;
        }
    }

    /** 清掉 selected 里已不在当前可达树里的字段（父取消/结构变） */
    public static void prune(List<SpecField> roots, Map<Integer, boolean[]> selected) {
        Set<Integer> keep = new HashSet<>();
        // Reachability comes from the current selection, so after a parent option is deselected
        // the entries of its descendants are dropped.
        for (List<Group> lv : rangeLevels(roots, selected)) {
            for (Group g : lv) for (SpecField f : g.fields) keep.add(f.id);
        }
        List<Integer> drop = new ArrayList<>();
        // Ids are collected first and removed afterwards so the key set is not modified while it
        // is being iterated.
        for (Integer fid : selected.keySet()) if (!keep.contains(fid)) drop.add(fid);
        for (Integer fid : drop) selected.remove(fid);
    }

    /** 沿可达树把所有未选字段补齐为全选（可迭代至稳定） */
    public static void selectAll(List<SpecField> roots, Map<Integer, boolean[]> selected) {
        for (int pass = 0; pass < 12; pass++) {
            boolean changed = false;
            for (List<Group> lv : rangeLevels(roots, selected)) {
                for (Group g : lv) for (SpecField f : g.fields) {
                    // setAll covers the whole group, so same-named sibling fields that already had
                    // a selection are also overwritten to all true.
                    if (!selected.containsKey(f.id)) { changed = true; setAll(g, true, selected); }
                }
            }
            // Each pass fills the fields reachable now, and those can expose children for the next
            // pass; up to 12 passes run.
            if (!changed) break;
        }
    }

    /** 以当前选中为基础、把所有未选字段补齐为“仅首个选项”（沿可达树可迭代） */
    public static void selectFirst(List<SpecField> roots, Map<Integer, boolean[]> selected) {
        for (int pass = 0; pass < 12; pass++) {
            boolean changed = false;
            for (List<Group> lv : rangeLevels(roots, selected)) {
                for (Group g : lv) {
                    // The group's first name is preferred so same-named fields agree; e.g.
                    // optNames [x,y,z] and field options [y,z] have no x, so position 0 (y) is
                    // chosen by the fallback.
                    String firstName = g.optNames.isEmpty() ? "" : g.optNames.get(0);
                    for (SpecField f : g.fields) {
                        if (selected.containsKey(f.id)) continue; // 已有选中则跳过
                        boolean[] s = new boolean[f.options.size()];
                        boolean hit = false;
                        for (int i = 0; i < f.options.size(); i++) {
                            if (f.options.get(i).name.equals(firstName)) { s[i] = true; hit = true; break; }
                        }
                        if (!hit && f.options.size() > 0) s[0] = true;
                        // A field with no options gets an empty array, which still counts as
                        // present and stops later fills.
                        selected.put(f.id, s);
                        changed = true;
                    }
                }
            }
            if (!changed) break;
        }
    }

    /** 把区间级选中导出为 JSON：{v:2,game,fields:[{id,name,opts:[...]}]}（只写有勾选的字段） */
    public static String toRangeJson(String gameName, List<SpecField> roots, Map<Integer, boolean[]> selected) {
        JSONObject root = new JSONObject();
        try {
            root.put("v", 2);
            root.put("game", gameName);
            JSONArray fa = new JSONArray();
            // Only fields reachable from the current selection are exported, so entries left for
            // unreachable fields are omitted even without prune.
            for (List<Group> lv : rangeLevels(roots, selected)) {
                for (Group g : lv) for (SpecField f : g.fields) {
                    boolean[] s = selected.get(f.id);
                    if (s == null) continue;
                    JSONArray oa = new JSONArray();
                    for (int i = 0; i < f.options.size(); i++) {
                        if (i < s.length && s[i]) oa.put(f.options.get(i).id);
                    }
                    // A field whose array has no true position within its option count is left
                    // out.
                    if (oa.length() == 0) continue;
                    JSONObject fo = new JSONObject();
                    fo.put("id", f.id);
                    fo.put("name", f.name);
                    fo.put("opts", oa);
                    fa.put(fo);
                }
            }
            root.put("fields", fa);
        } catch (Exception e) { return "[]"; }
        return root.toString();
    }

    /** 解出区间允许的全部 option id；JSON 空/无效/非 v2 返回 null(=不裁剪)。 */
    public static Set<Integer> allowOf(String rangeJson) {
        // Null or text shorter than two characters yields null, meaning no trimming.
        if (rangeJson == null || rangeJson.length() < 2) return null;
        try {
            JSONObject o = new JSONObject(rangeJson);
            if (o.optInt("v", 0) != 2) return null;
            JSONArray fields = o.optJSONArray("fields");
            if (fields == null) return null;
            Set<Integer> out = new HashSet<>();
            for (int i = 0; i < fields.length(); i++) {
                JSONObject fo = fields.optJSONObject(i);
                if (fo == null) continue;
                JSONArray opts = fo.optJSONArray("opts");
                if (opts == null) continue;
                // Option ids from all fields merge into one set, so field ids are ignored; a
                // non-integer entry becomes 0.
                for (int j = 0; j < opts.length(); j++) out.add(opts.optInt(j, 0));
            }
            return out;
        } catch (Exception e) { return null; }
    }

    /** 由 rangeJson 反查回勾选：沿可达树把尚未选的字段按“option id 是否在区间允许集合内”勾选。
     *  rangeJson 为空/无效/非 v2 或允许集合为空则保持 selected 不变 */
    public static void applyRange(List<SpecField> roots, String rangeJson, Map<Integer, boolean[]> selected) {
        Set<Integer> allowed = allowOf(rangeJson);
        if (allowed == null || allowed.isEmpty()) return;
        for (int pass = 0; pass < 12; pass++) {
            boolean changed = false;
            for (List<Group> lv : rangeLevels(roots, selected)) {
                for (Group g : lv) for (SpecField f : g.fields) {
                    // Existing entries are kept; only missing reachable fields are filled, marking
                    // each option whose id is in the allowed set.
                    if (selected.containsKey(f.id)) continue;
                    boolean[] s = new boolean[f.options.size()];
                    for (int i = 0; i < f.options.size(); i++) s[i] = allowed.contains(f.options.get(i).id);
                    selected.put(f.id, s);
                    changed = true;
                }
            }
            if (!changed) break;
        }
    }

    /** 以现有选择为基础，把下级缺失的、且落在允许范围内的字段补齐为“第一个允许项” */
    public static void buyerDefaults(List<SpecField> roots, Map<Integer, Integer> choices, Set<Integer> allowed) {
        for (int pass = 0; pass < 12; pass++) {
            boolean changed = false;
            // Levels are rebuilt each pass with trimming, so a newly filled choice exposes its
            // children on the next pass.
            for (List<Group> lv : buyerLevels(roots, choices, allowed)) {
                for (Group g : lv) {
                    // A group trimmed to zero names gets no choice, so its fields open no deeper
                    // level.
                    if (g.optNames.isEmpty()) continue; // 空层=本级无合法选项，跳过
                    for (SpecField f : g.fields) {
                        if (choices.containsKey(f.id)) continue;
                        int pick = -1;
                        for (int i = 0; i < f.options.size(); i++) {
                            String nm = f.options.get(i).name;
                            // The pick is the first position that is in range and whose name
                            // survived trimming; e.g. options [Red(8), Blue(7)] with allowed {7}
                            // pick 1.
                            boolean inRange = (allowed == null || allowed.isEmpty()) || allowed.contains(f.options.get(i).id);
                            if (inRange && g.optNames.contains(nm)) { pick = i; break; }
                        }
                        if (pick >= 0) { choices.put(f.id, pick); changed = true; }
                    }
                }
            }
            if (!changed) break;
        }
    }

    /** 清掉深度>level 的级联下级选择，保留 0..level */
    public static void clearBelow(List<SpecField> roots, Map<Integer, Integer> choices, Set<Integer> allowed, int level) {
        // Levels come from the current choices; a negative level keeps nothing and clears every
        // choice, and a field that also appears at a kept depth survives.
        List<List<Group>> levels = buyerLevels(roots, choices, allowed);
        Set<Integer> keep = new HashSet<>();
        for (int i = 0; i <= level && i < levels.size(); i++) {
            for (Group g : levels.get(i)) for (SpecField f : g.fields) keep.add(f.id);
        }
        List<Integer> drop = new ArrayList<>();
        // Ids are collected before removal so the key set is not changed during iteration.
        for (Integer fid : choices.keySet()) if (!keep.contains(fid)) drop.add(fid);
        for (Integer fid : drop) choices.remove(fid);
    }
}
