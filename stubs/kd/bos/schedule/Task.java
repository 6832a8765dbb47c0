// Stand-in for the host platform: a task that the scheduler runs.
package kd.bos.schedule;

import java.util.Map;

public interface Task {

    void execute(Map<String, Object> param);
}
