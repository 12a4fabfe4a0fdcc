/*
 * Finds the users in the group assigned to a task by running a native SQL join through the
 * injected DAO, and returns the matching user rows as a list of maps.
 */
package com.melnelor.dcc.bpm.service;

import com.melnelor.bdf.base.data.HibernateDao;
import com.melnelor.bdf.util.properties.GlobalProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("taskService")
public class TaskServiceImpl implements TaskService {
	@Resource
	protected HibernateDao baseDao;
	@Override
	public List<Map<String, Object>> getTaskGroupUsers(int taskId) {
		// Chains task to group, group to memberships, and memberships to users. Each table name is
		// prefixed with the schema from GlobalProperties, and only USR columns are selected.
		String sql= "SELECT  USR."
				+ "* FROM "+GlobalProperties.getDS_BPMDBA_User()+".LSW_TASK t inner join "+GlobalProperties.getDS_BPMDBA_User()+".LSW_USR_GRP_XREF GRP on t.group_id = grp.group_id ";
				sql+=" INNER JOIN "+GlobalProperties.getDS_BPMDBA_User()+".LSW_USR_GRP_MEM_XREF USR_GRP  ON GRP."
					+ "GROUP_ID = USR_GRP.GROUP_ID    INNER JOIN "+GlobalProperties.getDS_BPMDBA_User()+".LSW_USR_XREF USR   ON USR"
					+ ".USER_ID = USR_GRP.USER_ID where t.task_id=:taskId";

		  // The task id is bound as the named parameter :taskId instead of being concatenated into
		  // the SQL.
		  Map<String, Object> args = new HashMap<String, Object>();
		  args.put("taskId", taskId);
		  List<Map<String, Object>> list = baseDao.localQueryMap("instances", sql,
				  args);
		return list;
	}

}
