// Stand-in for mcxtzhang's indexlib list item base class (the library is only on JitPack), not the real library.
// An item's index letter is the upper-case first letter of getTarget(); anything else (including Chinese
// characters, which the real library turns into pinyin) goes under "#". Items of other classes go under "#" too.
package com.mcxtzhang.indexlib.IndexBar.bean;

public abstract class BaseIndexPinyinBean {
    public abstract String getTarget();

    public static String tagOf(Object item) {
        String target = item instanceof BaseIndexPinyinBean ? ((BaseIndexPinyinBean) item).getTarget() : null;
        if (target == null || target.isEmpty()) {
            return "#";
        }
        char c = Character.toUpperCase(target.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }
}
