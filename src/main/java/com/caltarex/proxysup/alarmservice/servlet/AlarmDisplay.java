/*
 * Holds the alarm list for the alarm manager page in an array that it grows by hand, with filled
 * entries in slots 0 through alarmsIndex and nulls after them. Callers add, update, remove and
 * mark alarms by their byte-array key, and every lookup is a linear scan. AlarmIndex comparators,
 * registered by name, sort the filled range in place when one is selected. The class also carries
 * the page to render and the current AlarmOperation, and it shares one Properties object across
 * all instances.
 */
package com.caltarex.proxysup.alarmservice.servlet;

import com.caltarex.mgmt.api.AlarmIndex;
import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.mgmt.api.AlarmService;
import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class AlarmDisplay implements ResponseBean {

    private AlarmService almsrv = null;
    private String pageToShow = Codes.MSG_PAGE;
    private static int GROW_STEP = 20;
    private DisplayableAlarm[] alarms = null;
    /**
     * Current capacity of alarms. It grows by GROW_STEP and never shrinks, because clearArray
     * keeps the array it has.
     */
    private int alarmsSize = 100;
    /**
     * Index of the last filled slot; -1 means the list is empty, which is why getCount returns
     * alarmsIndex + 1.
     */
    private int alarmsIndex = -1;
    private AlarmOperation almop = null;
    private Hashtable indexes = null;
    private boolean chinesizeSwitch = false;
    private static Properties alarmZhPro;

    public AlarmDisplay(AlarmService alm) {
        almsrv = alm;
        initArray();
        this.indexes = new Hashtable();
    }

    public void release() {
        if (this.indexes != null) {
            this.indexes.clear();
            this.indexes = null;
        }
        clearArray();
    }

    public String getPageFile() {
        return pageToShow;
    }

    public void setPageToShow(String pg) {
        // A null or blank page falls back to MSG_PAGE.
        if (pg == null || pg.trim().length() == 0)
        {
            this.pageToShow = Codes.MSG_PAGE; //set this as default page index
        }
        else
        {
            this.pageToShow = pg;
        }
    }

    public void selectIndex(String indexKey, int order) {
        AlarmIndex idx = (AlarmIndex) indexes.get(indexKey);
        // An empty list is skipped. Only the filled range is sorted, because compare throws on the
        // null slots past alarmsIndex.
        if (idx != null && alarmsIndex >= 0) {
            idx.setOrdering(order);
            Arrays.sort(this.alarms, 0, alarmsIndex + 1, (Comparator) idx);
        }
    }

    public Iterator getIndexes() {
        return (indexes != null && indexes.values() != null ? indexes.values().iterator() : null);
    }

    public boolean addIndex(AlarmIndex idx) {
        // The index must also be a Comparator, because selectIndex casts it to one. If the name is
        // already registered, the first index is kept and the method still returns true.
        if (idx != null && idx instanceof Comparator) {
            if (this.indexes.get(idx.getName()) == null)
                indexes.put(idx.getName(), idx);
            return true;
        }
        else {
            return false;
        }
    }

    public void clearIndexes() {
        if (this.indexes != null)
            this.indexes.clear();
    }

    private void initArray() {
        alarms = new DisplayableAlarm[alarmsSize];
        alarmsIndex = -1;
    }

    private boolean needGrowth() {
        // Called after alarmsIndex has been advanced, so a true result means the new slot lies one
        // past the end.
        return (alarmsIndex == alarmsSize);
    }

    private void growArray(int step) {
        // With 100 slots, adding the 101st alarm moves alarmsIndex to 100, which equals the size,
        // so the array grows to 120 before the store.
        DisplayableAlarm[] tmpAlarms = new DisplayableAlarm[alarmsSize + step];
        System.arraycopy(alarms, 0, tmpAlarms, 0, alarmsSize);
        alarmsSize += step;
        alarms = tmpAlarms;
    }

    private void removeAt(int index) {
        if (index < 0 || index > alarmsIndex)
            return;
        if (index != alarmsSize - 1)
            System.arraycopy(alarms, index + 1, alarms, index, alarmsSize - index - 1);
        alarms[alarmsIndex] = null;
        alarmsIndex--;
    }

    private void clearArray() {
        // Empties the list but keeps the current capacity.
        Arrays.fill(alarms, null);
        alarmsIndex = -1;
    }

    private void addToArray(DisplayableAlarm da) {
        alarmsIndex++;
        if (needGrowth()) {
            growArray(GROW_STEP);
        }
        alarms[alarmsIndex] = da;

    }

    public int getCount() {
        return alarmsIndex + 1;
    }

    public DisplayableAlarm getAt(int index) {
        if (index >= 0 && index <= alarmsIndex)
            return alarms[index];
        return null;
    }

    public void setRepresentation(byte[] key, int rep) {
        int found = findAlarmByTag(key);

        if (found != -1) {
            DisplayableAlarm da = getAt(found);
            if (da != null)
                da.setRepresentation(rep);
        }
    }

    public int findAlarmByTag(byte[] tag) {
        // Arrays.equals compares the bytes, so a null tag matches only an alarm whose key is null.
        for (int y = 0; y < getCount(); y++)
            if (Arrays.equals(tag, this.alarms[y].getKey()))
                return y;

        return -1;
    }

    public void addAlarm(byte[] key, AlarmMessage alm) {
        DisplayableAlarm alarm = new DisplayableAlarm(key, alm);
        if (alarm != null) {
            addToArray(alarm);
        }
    }

    public void removeAlarm(byte[] key) {
        int found = findAlarmByTag(key);
        if (found != -1)
            removeAt(found);
    }

    public void updateAlarm(byte[] key, AlarmMessage alm) {
        int found = findAlarmByTag(key);
        if (found != -1) {
            // Replacing the message keeps the alarm's position and its representation; an unknown
            // key appends a new entry instead.
            alarms[found].setAlarm(alm);
        } else
            addAlarm(key, alm);
    }

    public void removeAllAlarms() {
        clearArray();
    }

    public AlarmOperation getAlarmOperation() {
        return almop;
    }

    public void setAlarmOperation(AlarmOperation a) {
        almop = a;
    }

    public boolean isChinesizeSwitch() {
        return chinesizeSwitch;
    }

    public void setChinesizeSwitch(boolean chinesizeSwitch) {
        this.chinesizeSwitch = chinesizeSwitch;
    }
    /**
     * The field is static, so every AlarmDisplay shares the same properties.
     */
    public static void setAlarmZhPro(Properties alarmZhPro) {
        AlarmDisplay.alarmZhPro = alarmZhPro;
    }

    public static Properties getAlarmZhPro() {
        return alarmZhPro;
    }



}
