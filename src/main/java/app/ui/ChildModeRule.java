/*
 * Holds a child-mode rule with its usage counters and works out how much time is left. Mode 1
 * counts usage against limitMillis plus extraMillis with no daily reset. Mode 2 resets
 * totalMillis, dailyExtraMillis and carryMillis whenever rollToDay sees a later day, and grants
 * its base limit only on weekdays set in weekdayMask. recordUsage rolls the day first, caps the
 * usage at remainingMillis and, in mode 2, splits it between the base limit and the day's extra
 * time.
 */
package app.ui;

import java.util.Calendar;

/** 儿童模式规则：持久策略与使用计数。 */
public final class ChildModeRule {
    public static final long MIN_LIMIT_MS=60_000L;
    public static final long MAX_LIMIT_MS=24L*60L*60_000L;
    public static final int DAYS=127;

    /** 非空时直接决定是否启用；为空时按其余状态推导。 */
    public Boolean enabledOverride;
    public boolean bypassed;
    public boolean locked;
    /** 0 不限制，1 按总量计时，2 按日计时。 */
    public int mode;
    /**
     * Days on which mode 2 grants its base limit; 127 sets all seven bits.
     */
    public int weekdayMask=DAYS;
    public long limitMillis=60L*60_000L;
    public long usedMillis;
    public long totalMillis;
    public long extraMillis;
    public long dailyExtraMillis;
    /**
     * Part of today's totalMillis paid from dailyExtraMillis rather than the base limit; validate
     * keeps it no larger than either.
     */
    public long carryMillis;
    public String storedDay="";
    public String currentDay="";

    /** 覆盖值优先；否则按旁路、锁定、限额或外部条件判定。 */
    public boolean isActive(boolean external) {
        if (enabledOverride!=null) return enabledOverride;
        return bypassed||locked||isLimited()||external;
    }

    public boolean isLimited(){return mode==1||mode==2;}

    public void validate() {
        if (mode<0||mode>2||
                weekdayMask<1||weekdayMask>DAYS||
                limitMillis<MIN_LIMIT_MS||limitMillis>MAX_LIMIT_MS||
                usedMillis<0||totalMillis<0||extraMillis<0||extraMillis>MAX_LIMIT_MS||
                dailyExtraMillis<0||dailyExtraMillis>MAX_LIMIT_MS||
                carryMillis<0||carryMillis>dailyExtraMillis||carryMillis>totalMillis)
            throw new IllegalArgumentException("儿童模式规则无效");
    }

    public long remainingMillis(){
        if(!isLimited())return Long.MAX_VALUE;
        if(mode==1)
            return Math.max(0,limitMillis+extraMillis-usedMillis);
        // Take limit 60 min, totalMillis 70, carryMillis 10 and dailyExtraMillis 30. The base part
        // is max(0, 60-60)=0 and the extra part is 30-10, so 20 min remain.
        return (isAllowedNow()?
                Math.max(0,limitMillis-(totalMillis-carryMillis)):0)
                +dailyExtraMillis-carryMillis;
    }

    /** 记录一段使用时长；跨日时每日模式的计入不超过 allowedDayMillis。 */
    public void recordUsage(long elapsed,long allowedDayMillis,String currentDay){
        if(elapsed<0)throw new IllegalArgumentException("计时间隔无效");
        // Computed before rollToDay, which would overwrite storedDay. Days compare as strings, so
        // only a lexically later day counts as new.
        boolean boundaryCrossed=!storedDay.isEmpty()&&currentDay.compareTo(storedDay)>0;
        rollToDay(currentDay);
        if(!isLimited())return;
        long delta=Math.min(elapsed,remainingMillis());
        if(mode==2&&boundaryCrossed)
            delta=Math.min(delta,Math.max(0,allowedDayMillis));
        if(mode==1)usedMillis+=delta;
        else{
            // Usage beyond the base limit still open goes to carryMillis. Take limit 60, total 50,
            // carry 0 and 20 min recorded: 10 min are paid from the base and 10 are carried.
            long paidFromCurrentDay=isAllowedNow()?
                    Math.max(0,limitMillis-
                            (totalMillis-carryMillis)):0;
            carryMillis+=Math.max(0,delta-paidFromCurrentDay);
            totalMillis+=delta;
        }
    }

    public void addExtraTime(long duration){
        if(!isLimited()||duration<MIN_LIMIT_MS||duration>MAX_LIMIT_MS)
            throw new IllegalArgumentException("追加时间需为 1 分钟至 24 小时");
        if(mode==1){
            if(extraMillis+duration>MAX_LIMIT_MS)
                throw new IllegalArgumentException("本次追加时间已达上限");
            extraMillis+=duration;
        }else{
            if(dailyExtraMillis+duration>MAX_LIMIT_MS)
                throw new IllegalArgumentException("今日追加时间已达上限");
            dailyExtraMillis+=duration;
        }
    }

    public boolean isAllowedNow(){
        if(mode!=2||weekdayMask==DAYS)return true;
        Calendar c=CollectorManager2.parseDay(currentDay.isEmpty()?storedDay:currentDay);
        // DAY_OF_WEEK is 1 for Sunday and 2 for Monday, so Monday maps to bit 0 and Sunday to bit
        // 6.
        int weekIndex=(c.get(Calendar.DAY_OF_WEEK)+5)%7;
        return (weekdayMask&(1<<weekIndex))!=0;
    }

    public void rollToDay(String day){
        currentDay=day;
        if(storedDay.isEmpty()||day.compareTo(storedDay)>0){
            storedDay=day;totalMillis=0;dailyExtraMillis=0;carryMillis=0;
        }
    }

    public ChildModeRule copy(){
        ChildModeRule r=new ChildModeRule();
        r.enabledOverride=enabledOverride;r.bypassed=bypassed;r.locked=locked;
        r.mode=mode;r.weekdayMask=weekdayMask;r.limitMillis=limitMillis;
        r.usedMillis=usedMillis;r.totalMillis=totalMillis;r.extraMillis=extraMillis;
        r.dailyExtraMillis=dailyExtraMillis;r.carryMillis=carryMillis;
        r.storedDay=storedDay;r.currentDay=currentDay;return r;
    }
}
