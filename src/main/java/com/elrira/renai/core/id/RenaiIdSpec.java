/*
 * Describes how an id is built. The prefix and the formatted time pattern key the sequence, step
 * sets how far each call advances it, optionally at random, and num sets the minimum digit count
 * of the sequence part. returnId and returnCode assemble the final value from a generator result.
 */
package com.elrira.renai.core.id;

import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.common.ValueResult;
import com.elrira.renai.enums.TimePattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RenaiIdSpec {

    private String prefix;
    private TimePattern pattern = TimePattern.YMD;
    private int num = 5;
    private int step = 1;
    private boolean random;

    public RenaiIdSpec(String prefix) {
        this.prefix = prefix;
    }

    public RenaiIdSpec(String prefix, TimePattern pattern) {
        this.prefix = prefix;
        this.pattern = pattern;
    }

    public RenaiIdSpec(String prefix, TimePattern pattern, int num) {
        this.prefix = prefix;
        this.pattern = pattern;
        this.num = num;
    }

    public String time(){
        return pattern.format();
    }

    public int step(){
        if(random){
            // The random step is computed anew on every call, so consecutive ids advance by
            // differing amounts.
            return 1 + RenaiUtil.random(step);
        }
        return step;
    }

    public long returnId(ValueResult result){
        long seq = result.getLv();
        int len = String.valueOf(seq).length();
        // Example: sv "7", seq 42 and num 5 give "7" + "00042" = 700042, while a seq with more
        // digits than num stays unpadded. Long.parseLong throws if the joined string is not
        // numeric or exceeds the long range.
        if(len < num){
            len = num;
        }
        return Long.parseLong(result.getSv() + String.format("%0" + len + "d", seq));
    }

    public String returnCode(ValueResult result){
        return prefix + returnId(result);
    }
}
