// Stand-in for the OCAMM agent's ThreadInstanceStep, which no registry serves: it keeps the
// request step that each thread is in, as the monitored program records it with record().
package com.acsera.javaagent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ThreadInstanceStep {

  public static class ServerName {
    private final String name;
    ServerName(String name) { this.name = name; }
    public String getServerName() { return name; }
  }

  public static class StepType {
    private final int code;
    StepType(int code) { this.code = code; }
    public int getCode() { return code; }
  }

  // A thread that has ended drops out by itself.
  private static final Map<Thread, ThreadInstanceStep> steps =
      Collections.synchronizedMap(new WeakHashMap<Thread, ThreadInstanceStep>());

  private final Thread thread;
  private final String instanceID, parentSequenceID, sequenceID, stepName;
  private final ServerName serverName;
  private final StepType stepType;
  private final long timestamp;
  private final Map<String, String> attributes;

  private ThreadInstanceStep(Thread thread, String instanceID, String parentSequenceID,
      String sequenceID, ServerName serverName, String stepName, StepType stepType,
      long timestamp, Map<String, String> attributes) {
    this.thread = thread;
    this.instanceID = instanceID;
    this.parentSequenceID = parentSequenceID;
    this.sequenceID = sequenceID;
    this.serverName = serverName;
    this.stepName = stepName;
    this.stepType = stepType;
    this.timestamp = timestamp;
    this.attributes = attributes;
  }

  // Records the step that a thread is in; it replaces the one recorded before.
  public static void record(Thread thread, String instanceID, String parentSequenceID,
      String sequenceID, String serverName, String stepName, int stepType, long timestamp,
      Map<String, String> attributes) {
    steps.put(thread, new ThreadInstanceStep(thread, instanceID, parentSequenceID, sequenceID,
        serverName == null ? null : new ServerName(serverName), stepName, new StepType(stepType),
        timestamp, new HashMap<String, String>(attributes)));
  }

  public static boolean isAvailable() {
    return true;
  }

  // Fresh steps on each call, since the caller empties the attribute maps it is handed; server
  // name and step type never change, so the copies share them.
  public static List<ThreadInstanceStep> getInstanceStepFromThread(List threads,
      boolean withAttributes) {
    List<ThreadInstanceStep> found = new ArrayList<ThreadInstanceStep>();
    for (Object t : threads) {
      ThreadInstanceStep s = steps.get(t);
      if (s != null)
        found.add(new ThreadInstanceStep(s.thread, s.instanceID, s.parentSequenceID,
            s.sequenceID, s.serverName, s.stepName, s.stepType, s.timestamp, withAttributes
            ? new HashMap<String, String>(s.attributes) : new HashMap<String, String>()));
    }
    return found;
  }

  public Thread getThread() { return thread; }
  public String getInstanceID() { return instanceID; }
  public String getParentSequenceID() { return parentSequenceID; }
  public String getSequenceID() { return sequenceID; }
  public ServerName getServerName() { return serverName; }
  public String getStepName() { return stepName; }
  public StepType getStepType() { return stepType; }
  public long getTimestamp() { return timestamp; }
  public Map<String, String> getAttributesNameValue() { return attributes; }
}
