// Stand-in for the crash SDK's reporting: builds a report of a crash with the user data attached
// for its type and keeps the reports in memory, where getReports() reads them back.
package com.bytedance.crash;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CrashReports {
    private static final Map<CrashType, List<AttachUserData>> ATTACHED = new HashMap<>();
    private static final List<Map<String, String>> REPORTS = new ArrayList<>();

    private CrashReports() {
    }

    public static synchronized void addAttachUserData(AttachUserData userData, CrashType type) {
        ATTACHED.computeIfAbsent(type, t -> new ArrayList<>()).add(userData);
    }

    public static Map<String, String> report(CrashType type, Thread thread, Throwable e) {
        List<AttachUserData> attached;
        synchronized (CrashReports.class) {
            attached = new ArrayList<>(ATTACHED.getOrDefault(type, new ArrayList<>()));
        }
        Map<String, String> report = new HashMap<>();
        for (AttachUserData data : attached) {
            Map<String, String> extra = data.getUserData(type);
            if (extra != null) {
                report.putAll(extra);
            }
        }
        StringWriter stack = new StringWriter();
        e.printStackTrace(new PrintWriter(stack));
        report.put("crash_type", type.name());
        report.put("thread", thread == null ? "" : thread.getName());
        report.put("stack", stack.toString());
        synchronized (CrashReports.class) {
            REPORTS.add(report);
        }
        return report;
    }

    public static synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(REPORTS);
    }
}
