/*
 * Checks the two text filters: clean, which AiClient.parse uses, and dropInput, which grab uses.
 */
package com.branemex.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class VisionClientTest {

    @Test
    public void cleanStripsPrefixesQuotesAndRepeats() {
        // Prefixes such as 1., 二、 and -, a trailing bar and 「」 are stripped; 3) 好, 按住 说话, ！！, the
        // 201-char line and 明天见。, a repeat of 明天见！ but for its end mark, are dropped.
        assertEquals(Arrays.asList("好的呀", "行啊", "可以的", "引号里的", "明天见！"),
                VisionClient.clean("1. 好的呀\r\n二、行啊\n- 可以的 |\n「引号里的」\n3) 好\n按住 说话\n"
                        + "明天见！\n明天见。\n！！\n" + "x".repeat(201)));
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 50; i++) many.append("第").append(i).append("条\n");
        assertEquals(40, VisionClient.clean(many.toString()).size());
    }

    @Test
    public void dropInputRemovesTheDraft() {
        ArrayList<String> seen = new ArrayList<>(Arrays.asList("张三：明天下午三点在三楼会议室开会",
                "李四：三楼会议室开会", "王五：会议室开会", "赵六：明天下午三点在三楼开吗",
                "孙七：明天下午三点在三楼会开始吗", "我：好的", "："));
        assertEquals(Arrays.asList("王五：会议室开会", "赵六：明天下午三点在三楼开吗", "我：好的"),
                VisionClient.dropInput(seen, "明天下午三点在三楼会议室开会"));
        // A draft as short as 好的 removes nothing, not even 我：好的, and the same list object comes
        // back.
        assertSame(seen, VisionClient.dropInput(seen, "好的"));
    }
}
