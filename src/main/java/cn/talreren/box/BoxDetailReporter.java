/*
 * Runnable that sends one monitoring report for a box through BoxMonitor.report; with a null box
 * each run only logs a warning and returns.
 */
package cn.talreren.box;

import cn.talreren.common.SysoutUtil;

/**
 * Box明细信息上报
 *
 */
public class BoxDetailReporter implements Runnable{
    private BoxBase boxBase;
    public BoxDetailReporter(BoxBase boxBase){
        this.boxBase = boxBase;
    }
    @Override
    public void run() {
        if(boxBase == null){
            SysoutUtil.warn("boxBase is null, BoxDetailReporter exit.", this.getClass());
            return;
        }
        
        // Exceptions are logged and swallowed; under a scheduled executor this keeps later
        // periodic runs from being cancelled.
        try {
            BoxMonitor.report(boxBase);
        } catch (Exception e) {
            SysoutUtil.warn("report exception", e, this.getClass());
        }
    }

}
