/*
 * Moves running BPM process instances between steps and reassigns the tasks that result, with
 * every remote read and write going through BPMRestService. returnBack, getBack, routeStep and
 * doRouteStep share one path: fetch a snapshot of the instance, find the execution token for a
 * task, choose a target step from the diagram, call moveToken, then assign the task the engine
 * created at the target. Each of these reports its outcome in a Map under keys such as result,
 * currentActivityName, tagerActivityName, fromActivityId and toActivityId. getAllRouteStep lists
 * candidate target steps and walks the diagram back to a gateway to drop steps on parallel
 * branches. Other methods read raw instance JSON, finish sibling tasks, post a script to the
 * instance, or move a task's own token onto its activity.
 */
package com.melnelor.dcc.bpm.service;

import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.properties.GlobalProperties;
import com.melnelor.bdf.util.security.EncoderUtil;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.bpm.adapter.Diagram;
import com.melnelor.dcc.bpm.adapter.ExecutionNode;
import com.melnelor.dcc.bpm.adapter.ExecutionToken;
import com.melnelor.dcc.bpm.adapter.Line;
import com.melnelor.dcc.bpm.adapter.ProcessInstance;
import com.melnelor.dcc.bpm.adapter.Response;
import com.melnelor.dcc.bpm.adapter.Step;
import com.melnelor.dcc.bpm.adapter.Task;
import com.melnelor.dcc.bpm.helper.RestApiUserCheck;
import com.melnelor.dcc.process.entity.instance.TaskState;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 流程操作service
 */
@Component("bpmTokenOperation")
public class BpmTokenOperationService {

    /**
     * Used only by finishTask, to look up the group users of a task that is not assigned to a
     * single user.
     */
    @Resource
    private TaskService taskService;

    /**
     * Source of instance snapshots, diagrams and task data, and the target of moveToken,
     * assignTask and finishTask calls.
     */
    @Resource
    BPMRestService bpmRestService;

    /**
     * 递归 返回流程步骤 ID顺序 的 数组
     * @param jsonObject
     * @param executionStepId
     * @return
     * @throws JSONException
     */
    public JSONObject getCurrentStep(JSONObject jsonObject, JSONArray executionStepId) throws JSONException {

        // A null node ends the recursion with null. The array collects IDs in visiting order. For
        // a chain root→A→B, it ends up holding the flowObjectIds of root, A and B, and B's node is
        // returned.
        if (jsonObject != null) {

            if (executionStepId != null) {
                if (jsonObject.has("flowObjectId")) {
                    executionStepId.put(jsonObject.getString("flowObjectId"));
                }
            }

            // Only the first child is followed, so with parallel branches the result is the leaf
            // reached by always taking index 0. optJSONArray yields null when the key is missing
            // or is not an array, which marks a leaf.
            if (jsonObject.optJSONArray("children") != null) {
                return getCurrentStep(jsonObject.getJSONArray("children").getJSONObject(0), executionStepId);
            } else {
                return jsonObject;
            }
        }
        return null;

    }

    /**
     * 将当前任务回退到前置活动节点
     * @throws JSONException 
     */
    public Map<String, Object> returnBack(String instanceId, String currentTaskId, int projectId, String logingUserName)
            throws JSONException {

        Map<String, Object> map = new HashMap<String, Object>();
        // Everything below reads this one snapshot. The state after the move is taken only from
        // the instance that moveToken returns.
        ProcessInstance processInstance = bpmRestService.queryInstanceInfo(instanceId);
        processInstance.getTasks();

        Diagram diagram = processInstance.getDiagram();
        // These are the top-level steps by default. They are swapped for the inner diagram's steps
        // when the current step is itself a subProcess or subBpd.
        List<Step> steps = diagram.getSteps();

        String snapshotId = processInstance.getSnapshotID();
        /**流程记录**/
        ExecutionNode children = processInstance.getExecutionTree().getRoot();
        JSONArray childArray = new JSONArray();
        childArray.put(children);
        //获取当前执行节点、任务以及当前执行节点token
        ExecutionToken executionStep = processInstance.getExecutionToken(currentTaskId);
        String currentStepId = executionStep.getFlowObjectId();
        String tokenId = executionStep.getTokenId();

        String currentActivityName = processInstance.getStepNameBytaskId(currentTaskId);
        map.put("currentActivityName", currentActivityName);

        Step currentStep = processInstance.getStepById(currentStepId);
        // A subProcess carries its diagram inline. A subBpd refers to another process by external
        // ID, which is fetched at this instance's snapshot so the definitions match.
        if (currentStep.getActivityType().equals("subProcess")) {
            Diagram subDiagram = currentStep.getDiagram();
            steps = subDiagram.getSteps();
        } else if (currentStep.getActivityType().equals("subBpd")) {
            String bpdId = currentStep.getExternalID();
            Diagram subDiagram = bpmRestService.getDiagram(bpdId, snapshotId);
            steps = subDiagram.getSteps();
        }
        Step returnStep = null;
        for (Step step : steps) {
            String activityType = step.getActivityType();
            // Only task, subProcess and subBpd steps count as predecessors. A gateway or event
            // with a line into the current step is passed over, so a step reached only through a
            // gateway finds no return step.
            if (activityType.equals("task") || activityType.equals("subProcess") || activityType.equals("subBpd")) {
                List<Line> lines = step.getLines();
                for (Line bpmLine : lines) {
                    if (bpmLine.getTo().equals(currentStepId)) {
                        //这就是当前的节点的父节点
                        returnStep = step;
                        // This break leaves only the line loop. The null check below then stops
                        // the step loop, so the first matching step in diagram order wins.
                        break;
                    }
                }
            }
            if (returnStep != null) {
                break;
            }
        }

        if (returnStep != null) {
            String returnStepId = returnStep.getId();
            //查询上一步骤最后分配的用户
            String assighToUser = processInstance.getLastAssignedUser(returnStepId);

            String tagerActivityName = processInstance.getStepNameByActivityId(returnStepId);
            map.put("tagerActivityName", tagerActivityName);
            //移动到上一步骤
            ProcessInstance result = bpmRestService.moveToken(instanceId, tokenId, returnStepId);
            if (result != null) {
                map.put("result", "success");
                if (!assighToUser.equals("")) {
                    // The token now sitting on returnStepId is found in the instance returned by
                    // the move. Its first task ID is the freshly created task, or null when it has
                    // none.
                    ExecutionToken bpmExecutionToken = result.getExecutionTokenByActivityId(returnStepId);
                    //新任务id
                    String newCreatedTaskId = bpmExecutionToken.getTaskIds().size() > 0
                            ? bpmExecutionToken.getTaskIds().get(0)
                            : null;
                    // The admin account and a missing new task both skip assignTask, which leaves
                    // the engine's own assignment in place.
                    if (!assighToUser.equals(RestApiUserCheck.getAdminUserName()) && newCreatedTaskId != null) {
                        //分配任务
                        bpmRestService.assignTask(newCreatedTaskId, assighToUser);
                    }
                }

            } else {
                map.put("result", "移动任务失败！");
            }
        } else {
            // This is reached when no activity in the searched diagram has a line into the current
            // step.
            map.put("result", "该任务没有前置任务可以回退！");
        }
        return map;
    }

    /**
     * 取回操作，将流程移回已处理的任务节点
     * @param instanceId
     * @param processedTaskId
     * @param projectId
     * @param logingUserName
     * @param logingUserPassword
     * @return
     * @throws JSONException
     */
    public Map<String, Object> getBack(String instanceId, String processedTaskId, int projectId, String logingUserName,
            String logingUserPassword) throws JSONException {

        Map<String, Object> map = new HashMap<String, Object>();

        ProcessInstance processInstance = bpmRestService.queryInstanceInfo(instanceId);
        /**流程的task列表**/
        List<Task> tasks = processInstance.getTasks();
        // When the config flag is true, retrieval is allowed only if the current activity's name
        // equals the activity name configured in the processed task's data.
        Boolean appointed = "true".equals(GlobalProperties.getProperty("process.getBack.appointed", "false"));
        String appointedActivityName = "";
        if (appointed) {
            appointedActivityName = getAppointedActivityName(processedTaskId);
        }

        // "not find" means no usable filter data was found, so the successor check below is used
        // instead. A null name, from a disabled filter, keeps appointed mode on.
        if ("not find".equals(appointedActivityName)) {
            appointed = false;
        }

        /**已完成的任务的流程节点**/
        Task task = processInstance.getTask(processedTaskId);
        String processedStepId = task.getFlowObjectID();
        map.put("toActivityId", processedStepId);

        /**流程执行的记录**/
        List<ExecutionToken> bpmExecutionTokens = processInstance.getExecutionTree().getAllExecutionToken();
        //流程执行的流程节点以及流程节点创建的任务
        String currentStepId = bpmExecutionTokens.get(0).getFlowObjectId();
        List<String> createdTaskIDs = bpmExecutionTokens.get(0).getTaskIds();

        // takeTaskId and fromActivityId are set only when that token has created at least one
        // task.
        if (createdTaskIDs.size() > 0) {
            map.put("takeTaskId", createdTaskIDs.get(0));
            String bpmActivityID = processInstance.getTask(createdTaskIDs.get(0)).getFlowObjectID();
            map.put("fromActivityId", bpmActivityID);
        }
        //当前节点不存在待领取已领取任务
        if (isReceived(tasks, currentStepId)) {
            map.put("result", "任务已被领取或完成，不可取回！");
            return map;
        }

        String tagerActivityName = processInstance.getStepNameBytaskId(processedTaskId);
        map.put("tagerActivityName", tagerActivityName);

        String currentActivityName = processInstance.getStepNameByActivityId(currentStepId);
        map.put("currentActivityName", currentActivityName);

        // A null appointed name never equals the current name, so a disabled filter always refuses
        // retrieval here.
        if (appointed) {
            //如果当前活动节点不等于指定的活动节点 则不允许取回
            if (!(currentActivityName.equals(appointedActivityName))) {
                map.put("result", "任务已被领取或完成，不可取回！");

                return map;
            }
        } else {
            //任务是前置的条件(当后置节点中的任务是待领取，已领取 则不可取回)
            Step stepObj = processInstance.getStepById(processedStepId);
            for (Line line : stepObj.getLines()) {
                if (isReceived(tasks, line.getTo())) {
                    map.put("result", "任务已被领取或完成，不可取回！");
                    return map;
                }
            }
        }

        String tokenId = bpmExecutionTokens.get(0).getTokenId();
        //移动到选中步骤
        ProcessInstance result = bpmRestService.moveToken(instanceId, tokenId, processedStepId);
        if (result != null) {
            map.put("result", "success");

            ExecutionToken bpmExecutionToken = result.getExecutionTokenByActivityId(processedStepId);
            //新任务id
            String newCreatedTaskId = bpmExecutionToken.getTaskIds().size() > 0
                    ? bpmExecutionToken.getTaskIds().get(0)
                    : null;
            if (!logingUserName.equals(RestApiUserCheck.getAdminUserName()) && newCreatedTaskId != null) {
                //分配任务
                bpmRestService.assignTask(newCreatedTaskId, logingUserName);
            }
            map.put("result", "success");
        }
        // When moveToken returns null, the map is returned without a result entry.
        return map;
    }

    /**
     * Reads the processed task's data for the filter key and returns the activityName of its 取回
     * entry. It returns "not find" when the response, resultMap, filter entry or 取回 entry is
     * missing. It returns null when enabled is false or absent, and also when activityName is
     * absent.
     */
    private String getAppointedActivityName(String processedTaskId) {

        // The same key names the data requested from the service and the entry looked up inside
        // resultMap.
        String dataFilterID = "活动过滤";
        Response resultJsonObject = bpmRestService.getTaskData(processedTaskId, dataFilterID);
        if (resultJsonObject != null) {
            // The data object must be present. resultMap and the entries below it are read with
            // opt methods, so their absence gives null instead of an exception.
            JSONObject result = resultJsonObject.getOriginal().getJSONObject("data").optJSONObject("resultMap");
            JSONObject data = result == null ? null : result.optJSONObject(dataFilterID);
            if (data == null) {
                return "not find";
            }
            JSONObject getBack = data.optJSONObject("取回");
            if (getBack == null) {
                return "not find";
            }
            if (!getBack.optBoolean("enabled", false)) {
                return null;
            }
            return getBack.optString("activityName", null);
        }
        return "not find";
    }

    /**
     * Every task on the step that is not in STATE_FINISHED is checked, and the first one with an
     * empty owner returns false. For example, tasks on step S that are unfinished and owned by bob
     * give true, and adding one unfinished task with owner "" gives false.
     */
    private boolean isReceived(List<Task> tasks, String currentStepId) throws JSONException {
        for (Task task : tasks) {
            if (currentStepId.equals(task.getFlowObjectID())
                    && !task.getState().equals("STATE_FINISHED")) {
                if ("".equals(task.getOwner())) {
                    //该节点没有任务已领取
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 广播(传送)操作，移动节点到已经完成的任务上
     * @param instanceId
     * @param targetStepId 目标节点id
     * @param taskId 当前任务id
     * @return 操作结果
     * @throws JSONException 
     */
    public Map<String, Object> routeStep(String instanceId, String targetStepId, String taskId) throws JSONException {
        String currentActivityName;
        Map<String, Object> map = new HashMap<String, Object>();
        //流程实例信息
        ProcessInstance processInstance = bpmRestService.queryInstanceInfo(instanceId);
        List<Task> tasks = processInstance.getTasks();
        //当前流程节点名
        currentActivityName = processInstance.getStepNameBytaskId(taskId);
        
        String bpmActivityID = processInstance.getStepIdBytaskId(taskId);
        map.put("fromActivityId", bpmActivityID);
        if (currentActivityName.equals("")) {
            currentActivityName = "管理";
        }
        //当前节点
        map.put("currentActivityName", currentActivityName);
        map.put("toActivityId", targetStepId);
        //当前流程Token
        ExecutionToken token = processInstance.getExecutionToken(taskId);
        String tokenId = token == null ? null : token.getTokenId();
        if (tokenId == null) {
            throw new RuntimeException(String.format("没有找到任务ID为【%s】对应的token", taskId));
        }
        //目标流程节点信息
        processInstance = bpmRestService.moveToken(instanceId, tokenId, targetStepId);
        if (processInstance == null) {
            map.put("result", "移动任务失败！");
            return map;
        }
        // TODO 需修改，如何让程序知道最后一个任务是需要我们处理的,但存在风险，就是塞法最后一个元素就是我们需要的，不是我们需要的就不能处理了
        //获取最后的Task信息
        tasks = processInstance.getTasks();
        // The last task of the post-move list is taken as the newly created one. It supplies both
        // the target name and newTaskId.
        Task lastTask = tasks.get(tasks.size() - 1);
        String tagerActivityName = lastTask.getName();
        //获取目标节点名
        map.put("tagerActivityName", tagerActivityName);
        if (processInstance != null) {
            //新任务id
            String newCreatedTaskId = lastTask.getTaskId();
            map.put("newTaskId", newCreatedTaskId);
            map.put("result", "success");
            // The flag sets the scan direction over the tasks. With the default true and four
            // tasks, i runs 3, 2, 1, 0, newest first; with false it runs 0 to 3.
            Boolean islastFirst = GlobalProperties.getProperty("process.return.task.assignedTo.islastFirst", "true")
                    .equals("true");
            int i = (islastFirst.booleanValue() ? tasks.size() - 1 : 0);
            for (; islastFirst.booleanValue() ? i >= 0 : i < tasks.size(); i = (islastFirst.booleanValue() ? i - 1 : i
                    + 1)) {
                Task task = tasks.get(i);
                // The first task met on the target step that is assigned to a user type other than
                // All Users supplies the assignee for the new task, and the scan stops there.
                if (task.getFlowObjectID().equals(targetStepId)) {
                    String targetUser = task.getAssignedTo();
                    if (task.getAssignedToType().equalsIgnoreCase("user")) {
                        String assignedToDisplayName = task.getAssignedToDisplayName();
                        if (!(assignedToDisplayName.equals("All Users"))) {
                            if (newCreatedTaskId != null) {
                                bpmRestService.assignTask(newCreatedTaskId, targetUser);
                                map.put("targetUser", targetUser);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // result is success whenever the move succeeded, whether or not a user was assigned.
        map.put("result", "success");

        return map;
    }

    /**
     * Checks the node's createdTaskIDs by string comparison. A missing array means false.
     */
    private boolean hasTask(JSONObject jsonObject, String taskId) throws JSONException {
        JSONArray optJSONArray = jsonObject.optJSONArray("createdTaskIDs");
        if (optJSONArray == null)
            return false;
        for (int i = 0; i < optJSONArray.length(); i++) {
            if (optJSONArray.get(i).toString().equals(taskId))
                return true;
        }
        return false;
    }

    /**
     * 根据任务id获取 流程节点ID
     * @throws JSONException 
     */
    public String getFlowObjectIDByTaskID(JSONObject jsonObject, String taskId) throws JSONException {

        // An unknown task ID gives "". optString also gives "" when the task has no flowObjectID.
        JSONObject jo = this.getTaskByTaskId(jsonObject, taskId);
        if (jo == null)
            return "";

        return jo.optString("flowObjectID");
    }

    /**
     * 取得流程顺序段名字
     * @throws JSONException 
     */
    public String getStepNameByStepId(JSONObject jsonObject, String stepId) throws JSONException {
        // Returns "" both when the step is not found and when it has no name.
        JSONObject jo = getStepByStepId(jsonObject, stepId);
        if (jo == null) {
            return "";
        }
        return jo.optString("name");
    }

    /**
     * 依步骤ID 获取 流程步骤信息
     * @throws JSONException 
     */
    private JSONObject getStepByStepId(JSONObject jsonObject, String stepId) throws JSONException {
        // The path data.diagram.step must exist, or getJSONObject throws JSONException.
        JSONArray steps = jsonObject.getJSONObject("data").getJSONObject("diagram").getJSONArray("step");
        return getStepByStepId(steps, stepId);
    }

    /**
     * 适配递归算法 
     * @throws JSONException 
     */
    private JSONObject getStepByStepId(JSONArray steps, String stepId) throws JSONException {
        if (steps == null) {
            return null;
        }
        // Depth-first search: each step's own ID is checked before its subProcess diagram is
        // searched. A match nested in an earlier subProcess therefore wins over a later top-level
        // step.
        for (int j = 0; j < steps.length(); j++) {
            //单独步骤layout信息；
            JSONObject temp = steps.getJSONObject(j);
            if (stepId.equals(temp.optString("ID"))) {
                return temp;
            }
            //递归查找
            String activityType = temp.optString("activityType");
            if ("subProcess".equals(activityType)) {
                // A subProcess step is expected to carry diagram.step, and getJSONObject throws
                // when it is absent.
                JSONObject step = getStepByStepId(temp.getJSONObject("diagram").getJSONArray("step"), stepId);
                if (step != null) {
                    return step;
                }
            }
        }
        return null;
    }

    /**
     * 根据任务id获取任务名
     * @throws JSONException 
     */
    public String getStepNameBytaskId(JSONObject jsonObject, String taskId) throws JSONException {

        JSONObject jo = this.getTaskByTaskId(jsonObject, taskId);
        if (jo == null)
            return "";

        return jo.optString("name");
    }

    /**
     * 根据 任务id 取得 任务对象
     * @throws JSONException 
     */
    public JSONObject getTaskByTaskId(JSONObject jsonObject, String taskId) throws JSONException {
        /**流程的task列表**/
        JSONArray tasks = jsonObject.getJSONObject("data").getJSONArray("tasks");
        // Tasks are matched on tkiid. The first match is returned, or null when none matches.
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject jo = tasks.getJSONObject(i);
            if (taskId.equals(jo.optString("tkiid"))) {
                return jo;
            }
        }
        return null;
    }

    /**
     * “传送”操作，导处流程步骤列表
     * @param instanceId 流程实例id  
     * @param onlyDeal 标记是不是只导出 已经处理的step
     * @param projectstep 未完成的任务状态列表
     * @param taskId 当前任务id，用于排除网关中的禁止分支
     * @return 导出的步骤列表 元素描述String[] { stepName, stepId, , , taskId }
     * @throws JSONException 
     */
    public List<String[]> getAllRouteStep(String instanceId, boolean onlyDeal, List<TaskState> projectstep,
            String taskId) throws JSONException {

        //流程实例信息
        ProcessInstance processInstance = bpmRestService.queryInstanceInfo(instanceId);

        /**流程的task列表**/
        List<Task> tasks = new ArrayList<Task>();
        // Tasks are loaded only when filtering to handled steps. Otherwise the list stays empty
        // and isDealStep is never called, since onlyDeal short-circuits it.
        if (onlyDeal) {
            tasks = processInstance.getTasks();
        }

        String snapshotId = processInstance.getSnapshotID();

        //获取流程的所有节点
        Diagram diagram = processInstance.getDiagram();
        List<Step> steps = diagram.getSteps();

        //执行的节点token信息
        List<ExecutionToken> tokens = processInstance.getExecutionTree().getAllExecutionToken();
        //当前节点步骤id
        String currentStepId = tokens.get(0).getFlowObjectId();
        // Top-level steps are copied, then the steps of each subProcess and linked subBpd diagram
        // are appended one level deep. Subprocesses nested inside those are not expanded.
        List<Step> stepList = new ArrayList<Step>();
        stepList.addAll(steps);

        for (Step step : steps) {

            // The current step's own inner diagram is not expanded.
            if (step.getId().equals(currentStepId)) {
                continue;
            }
            if (step.getActivityType().equals("subProcess")) {
                Diagram subDiagram = step.getDiagram();
                stepList.addAll(subDiagram.getSteps());
            } else if (step.getActivityType().equals("subBpd")) {
                String bpdId = step.getExternalID();
                Diagram subDiagram = bpmRestService.getDiagram(bpdId, snapshotId);
                // A subBpd whose diagram cannot be fetched adds nothing. A subProcess is expected
                // to carry its diagram.
                if (subDiagram != null) {
                    stepList.addAll(subDiagram.getSteps());
                }
            }
        }
        List<String> forbids = null;
        // Forbidden steps are computed only in onlyDeal mode with a non-empty taskId. taskId must
        // not be null here.
        if (onlyDeal && !taskId.equals("")) {
            forbids = getForbid(processInstance, taskId);
        }

        List<String[]> routeStepList = new ArrayList<String[]>();
        List<String> contain = new ArrayList<String>();

        for (Step stepObject : stepList) {
            String stepId = stepObject.getId();
            //如果当前步骤则跳过
            if (stepId.equals(currentStepId)) {
                continue;
            }

            //如果选择只筛选出已处理节点
            if (onlyDeal && !isDealStep(tasks, stepId, projectstep)) {
                continue;
            }
            //这是一个任务
            if (stepObject.getActivityType().equals("task")) {
                if (forbids != null && forbids.contains(stepId)) {
                    continue;
                }
                // Only the first entry per step ID is kept.
                if (contain.contains(stepId)) {
                    continue;
                }

                // Index 0 holds the name, 1 the step ID and 4 the step's task ID. Indexes 2 and 3
                // stay null.
                String[] step = new String[5];
                step[0] = stepObject.getName();
                step[1] = stepId;
                step[4] = "";
                step[4] = stepObject.getTaskID();
                contain.add(stepId);
                routeStepList.add(step);
            }
        }
        return routeStepList;
    }

    private List<String> getForbid(ProcessInstance processInstance, String taskId) throws JSONException {

        // The task's step is the starting point. The search walks back from it to the nearest
        // gateway above.
        String flowObjectID = processInstance.getStepIdBytaskId(taskId);

        List<String> dos = new ArrayList<String>();
        // dos records the step IDs already visited, so a loop in the diagram cannot recurse
        // forever.
        Map<String, Object> result = isInGetWay(processInstance, flowObjectID, dos);
        //网关ID定义
        String gateway = result != null && result.containsKey("gateway") ? result.get("gateway").toString() : "";
        //网关方向从目前节点到达的第一步骤ID flowObjectID
        String gatewayFirst = result != null && result.containsKey("gatewayFirst") ? result.get("gatewayFirst")
                .toString() : "";
        //是否在网关中 以上的数据是网关封装结果
        Boolean isInGetWay = result != null && result.containsKey("isInGetWay")
                ? (Boolean) result.get("isInGetWay")
                : false;
        // No gateway above the task means no branch is forbidden, and null tells the caller not to
        // filter.
        if (!isInGetWay) {
            return null;
        }
        if (gateway.equals("")) {
            return null;
        }
        List<String> forbids = new ArrayList<String>();

        //存在网关依赖，找到平行网关 写入禁止集合
        loadForbidByGetWay(forbids, processInstance, gateway, gatewayFirst);

        // The task's own step is also forbidden, so it never appears as its own route target.
        forbids.add(flowObjectID);
        return forbids;
    }

    /**
     * 根据网关流程Object定义,查找 到网关 动作页面的 禁止分支
     * @param forbids
     * @param processInstance
     * @param gateway
     * @param gatewayFirst
     * @throws JSONException
     */
    private void loadForbidByGetWay(List<String> forbids, ProcessInstance processInstance, String gateway,
            String gatewayFirst) throws JSONException {
        // The gateway is searched for only among the top-level diagram steps.
        List<Step> steps = processInstance.getDiagram().getSteps();

        Step gatewayJO = null;
        for (Step step : steps) {
            if (step.getId().equals(gateway)) {
                gatewayJO = step;
                break;
            }
        }

        List<Line> lines = gatewayJO.getLines();
        if (lines == null) {
            return;
        }
        // Each outgoing branch of the gateway is walked except the one leading toward the task
        // (gatewayFirst). For a gateway G with lines to A (gatewayFirst), B and C, only the B and
        // C branches are collected.
        for (Line line : lines) {
            if (line.getTo().equals(gatewayFirst)) {
                //这是依赖关系的开始网关
                continue;
            }
            // Targets already collected are skipped, which keeps repeated or looping branches from
            // being walked twice.
            if (forbids.contains(line.getTo())) {
                continue;
            }
            //递归查找网关 下的节点是否是activity 还是 结束标记
            loadForbidByGetWay(forbids, processInstance, line.getTo());
        }
    }

    /**
     * 上述网关处理后的子递归调用,找到平行 连接的 activity流程
     * @param forbids
     * @param processInstance
     * @param flowObjectID
     * @throws JSONException
     */
    private void loadForbidByGetWay(List<String> forbids, ProcessInstance processInstance, String flowObjectID)
            throws JSONException {
        // The walk stops at the first step that is not an activity, such as a joining gateway or
        // an end event. Only activities between the branch start and that point are forbidden.
        Step currentJO = processInstance.getDiagram().getStepById(flowObjectID);
        //非步骤 直接返回
        if (!currentJO.getType().equals("activity")) {
            return;
        }
        // The step is added before its lines are followed, so the contains check below stops
        // cycles.
        forbids.add(flowObjectID);

        List<Line> lines = currentJO.getLines();
        if (lines == null) {
            return;
        }

        for (Line line : lines) {
            if (forbids.contains(line.getTo())) {
                continue;
            }
            loadForbidByGetWay(forbids, processInstance, line.getTo());
        }

    }

    /**
     * 
     * @param processInstance 流程实例
     * @param flowObjectID 流程节点id
     * @param dos 已查找过的节点id
     * @return ：返回网关上面预存信息 result.put("gateway", currentId);result.put("gatewayFirst",
     *         currentFirstId);result.put("isInGetWay", true);
     * @throws JSONException 
     */
    private Map<String, Object> isInGetWay(ProcessInstance processInstance, String flowObjectID, List<String> dos)
            throws JSONException {
        // Walks predecessors upward from flowObjectID. For G→A→B with B current, A is found as an
        // activity and recursed into, then G is found. The result is gateway G with gatewayFirst
        // A.
        if (dos.contains(flowObjectID)) {
            return null;
        }

        // Each step is visited at most once per search.
        dos.add(flowObjectID);

        //循环流程的步骤（steps）
        List<Step> steps = processInstance.getDiagram().getSteps();

        for (Step step : steps) {

            if (!isParnetStep(step, flowObjectID)) {
                continue;
            }
            String activityType = step.getType();
            //达到网关后返回网关ID和网关第一步骤ID
            if (activityType.equals("gateway")) {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("gateway", step.getId());
                // gatewayFirst is the step just below the gateway on the path followed, which
                // identifies the branch not to forbid.
                result.put("gatewayFirst", flowObjectID);
                result.put("isInGetWay", true);
                return result;
            }
            //达到结束标记 这儿就是错误状况，
            if (!activityType.equals("activity")) {
                // A parent that is neither a gateway nor an activity ends the whole search with
                // null. Any remaining parents of this step are not examined.
                return null;
            }
            //递归查找是否到达网关，或者结束标记
            Map<String, Object> result = isInGetWay(processInstance, step.getId(), dos);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * 是否是该步骤的父节点
     * @param step 任务
     * @param flowObjectID 转移方向
     * @return
     * @throws JSONException 
     */
    private boolean isParnetStep(Step step, String flowObjectID) throws JSONException {
        // True when any outgoing line of the step points at flowObjectID. A step without lines is
        // never a parent.
        List<Line> lines = step.getLines();
        if (lines == null) {
            return false;
        }
        for (Line line : lines) {
            if (line.getTo().equals(flowObjectID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断该步骤是否是 已处理的：该步骤存在不在未完成列表中的任务
     * @param tasks 任务列表
     * @param stepId 步骤id
     * @param taskStates 未完成的任务
     * @return 是否是已处理的步骤
     * @throws JSONException 
     */
    private boolean isDealStep(List<Task> tasks, String stepId, List<TaskState> taskStates) throws JSONException {

        // A step with no tasks at all is not handled. One task outside the unfinished list is
        // enough to count it as handled.
        for (Task task : tasks) {
            //是否满足 是判断步骤的条件
            if (stepId.equals(task.getFlowObjectID())) {

                boolean isUnfinishTask = isUnfinishTask(task, taskStates);

                //是否满足已处理的任务
                if (!isUnfinishTask) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isUnfinishTask(Task task, List<TaskState> taskStates) {
        // A null list counts every task as finished, so any step that has a task passes as
        // handled.
        if (taskStates == null) {
            return false;
        }

        for (TaskState taskState : taskStates) {
            // Task IDs are compared as strings against the string form of each TaskState's ID.
            if (task.getTaskId().equals(taskState.getTaskId().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 完结其它任务
     * @param processInstanceId
     * @param taskId
     * @return
     * @throws JSONException 
     */
    public boolean finishOtherTasks(String processInstanceId, String taskId) throws JSONException {
        //查询流程实例
        ProcessInstance processInstance = bpmRestService.queryInstanceInfo(processInstanceId);
        List<ExecutionToken> tokens = processInstance.getExecutionTree().getAllExecutionToken();
        List<String> otherTasks = new ArrayList<String>();
        // Every task of every token is gathered except taskId itself.
        for (ExecutionToken token : tokens) {
            List<String> taskIds = token.getTaskIds();
            for (String taskid : taskIds) {
                if (!(taskid.equals(taskId))) {
                    otherTasks.add(taskid);
                }
            }
        }

        boolean result = true;
        //如果存在其他任务 则提交任务
        for (String finishTaskId : otherTasks) {

            // Each task is attempted even after a failure. The result is false if any one of them
            // could not be finished.
            if (!finishTask(processInstance.getTasks(), finishTaskId)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * 完结任务
     * @param tasks 任务列表信息
     * @param finishTaskId 想完结的任务ID
     * @return
     * @throws JSONException 
     */
    private boolean finishTask(List<Task> tasks, String finishTaskId) throws JSONException {
        // A task assigned to a user is finished directly. Any other task is finished only when its
        // group has at least one user. An ID not in the list, or an empty group, gives false.
        Task result = null;
        for (Task task : tasks) {
            if (!task.getTaskId().equals(finishTaskId)) {
                continue;
            }
            if ("user".equals(task.getAssignedToType())) {
                result = bpmRestService.finishTask(finishTaskId);
                return result != null;
            } else {

                // The task ID is parsed as an int for the group lookup, so a non-numeric ID throws
                // NumberFormatException.
                List<Map<String, Object>> list = taskService.getTaskGroupUsers(Integer.parseInt(finishTaskId));
                if (list.size() > 0) {
                    result = bpmRestService.finishTask(finishTaskId);
                    return result != null;
                }
            }
        }
        Loggers.error(this, result);
        return false;
    }

    public static void main(String[] args) throws Exception {
        List<String> dos = new ArrayList<String>();
        dos.add("abc");
        System.out.println(dos.contains("abc"));
    }

    /**
     * 关于会签步骤的 需要本程序记载（首次判断是条件就是，这个步骤的会签流出步骤，是否是同名名字，如果同名则是step只是
     * people多了，所以可以发送步骤，否则就不可以，避免info中出现问题）
     * @throws JSONException 
     */
    public boolean checkSignActivity(ExecutionNode jsonObject) throws JSONException {
        // Descends along first children while the first child has children. At the first level
        // whose first child is a leaf, returns true if a later sibling's name differs from it.
        // Children named X, X, Y give true; a single child or all-equal names give false.
        if (jsonObject != null) {
            for(int i=0;i<jsonObject.getChildren().size();i++){
                
            ExecutionNode obj = jsonObject.getChildren().get(0);
            ExecutionNode curObj = jsonObject.getChildren().get(i);

            if (obj.getChildren().size() != 0)
                return checkSignActivity(curObj);
            else if (jsonObject.getChildren().size() <= 1)
                return false;
            else if (!(obj.getName().equals(curObj.getName())))
                return true;
            }
            
        }
        return false;
    }

    public String executeJavaScript(String piid, String script) throws JSONException {
        // The endpoint is the configured taskassign.url with the instance ID appended.
        String currentUrl = GlobalProperties.getProperty("taskassign.url") + piid;
        // 转换一下编码
        try {
            // If encoding fails, the error is logged and the script is sent unencoded.
            script = EncoderUtil.urlEncode(script);
        } catch (UnsupportedEncodingException e) {
            Loggers.error(this, e);
        }
        String param = "action=js&script=" + script + "&parts=none";
        // 获取返回的内容
        RestApiUserCheck restApiUserCheck = new RestApiUserCheck(currentUrl, "POST", param);
        String content = restApiUserCheck.getResponseContent();
        Loggers.info(content);

        //错误信息解析
        JSONObject jsonObject = new JSONObject(content);
        if (!jsonObject.has("status")) {
            return "success";
        }
        String status = jsonObject.getString("status");

        if (status.equals("error")) {
            // For an error status, errorMessage and programmersDetails from Data are joined into
            // the returned message.
            return jsonObject.getJSONObject("Data").optString("errorMessage")
                    + jsonObject.getJSONObject("Data").optString("programmersDetails");
        }

        return "success";
    }

    public Map<String, Object> routeStepToTargetStep(String instanceId, String targetStepId, String taskId,
            String selectUser) throws Exception {
        // Delegates to doRouteStep with the caller's chosen user.
        return doRouteStep(instanceId, targetStepId, taskId, selectUser);
    }

    /**
     * 移动到指定的目标步骤，并把新任务分配给指定用户
     * @param instanceId
     * @param targetStepId
     * @param taskId
     * @param selectUser 指定的用户studio账号
     * @return
     * @throws Exception 
     */
    private Map<String, Object> doRouteStep(String instanceId, String targetStepId, String taskId, String selectUser)
            throws Exception {

        // The user is URL-encoded with UTF-8 before any use, so assignTask and targetUser receive
        // the encoded form. A null user throws NullPointerException here.
        selectUser = URLEncoder.encode(selectUser, "UTF-8");
        String currentActivityName;
        Map<String, Object> map = new HashMap<String, Object>();

        //流程实例信息
        ProcessInstance processInstance = bpmRestService.queryInstanceInfo(instanceId);

        processInstance.getTasks();
        //当前流程节点名

        currentActivityName = processInstance.getStepNameBytaskId(taskId);

        String bpmActivityID = processInstance.getStepIdBytaskId(taskId);
        map.put("fromActivityId", bpmActivityID);
        if (currentActivityName.equals("")) {
            currentActivityName = "管理";
        }
        //当前节点
        map.put("currentActivityName", currentActivityName);
        map.put("toActivityId", targetStepId);
        // Unlike routeStep, the target name is read from the pre-move snapshot by activity ID.
        String tagerActivityName = processInstance.getStepNameByActivityId(targetStepId);

        //获取目标节点名
        map.put("tagerActivityName", tagerActivityName);

        //当前流程Token
        ExecutionToken token = processInstance.getExecutionToken(taskId);
        // A missing token and a token without an ID both stop the move with the same exception.
        if (token == null) {
            throw new RuntimeException(String.format("没有找到任务ID为【%s】对应的token", taskId));
        }
        String tokenId = token.getTokenId();
        if (tokenId == null) {
            throw new RuntimeException(String.format("没有找到任务ID为【%s】对应的token", taskId));
        }
        //目标流程节点信息
        processInstance = bpmRestService.moveToken(instanceId, tokenId, targetStepId);

        if (processInstance != null) {
            // The token now on the target step is read from the post-move tree.
            ExecutionToken executionToken = processInstance.getExecutionTree().getExecutionTokenByActivityId(
                    targetStepId);

            //当前token任务不为空
            if (executionToken.getTaskIds().size() == 1) {

                //新任务id
                String newCreatedTaskId = executionToken.getTaskIds().get(0);
                map.put("newTaskId", newCreatedTaskId);
                map.put("result", "success");
                if (!StringUtil.isEmpty(selectUser)) {
                    // The three-argument assignTask return value replaces success as the reported
                    // result.
                    String result = bpmRestService.assignTask(newCreatedTaskId, selectUser, instanceId);
                    map.put("result", result);
                    map.put("targetUser", selectUser);
                    return map;
                }
            }
        } else {
            map.put("result", "移动任务失败！");
            return map;
        }

        // This is reached after a successful move when no user was given or the task count was not
        // one.
        map.put("result", "success");

        return map;
    }

    /**
     * 将任务的token移动到任务所在的活动节点上
     */
    public boolean taskSelfSubmit(String taskID) throws JSONException {
        // Loads the task, then its instance, finds the token holding the task, and moves that
        // token onto the task's own activity. A null return from moveToken gives false.
        Task task = bpmRestService.getTaskDetail(taskID, false);
        ProcessInstance processInstance = bpmRestService.queryInstanceInfo(task.getProcessInstanceId());
        processInstance.getExecutionTree().getRoot();
        ExecutionToken token = processInstance.getExecutionTree().getExecutionToken(taskID);
        String tokenId = token.getTokenId();

        processInstance = bpmRestService.moveToken(task.getProcessInstanceId(), tokenId, task.getActivityId());

        return processInstance != null;
    }

}
