/*
 * Runs one department pair through the service's add, update, find, get and delete, using a new
 * top department with one child under it, and checks each step against the stored data.
 */
package cn.elnorix.runtime.user;

import static org.junit.jupiter.api.Assertions.*;

import cn.elnorix.runtime.rest.department.model.Department;
import cn.elnorix.runtime.rest.department.service.DepartmentService;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class DepartmentServiceTest {

    @Autowired
    DepartmentService bpmDepartmentService;

    @Test
    void addFindUpdateListDelete() throws Exception {
        Department top = new Department();
        top.setName("总部");
        String topId = bpmDepartmentService.add(top);
        Department child = new Department();
        child.setName("研发部");
        child.setSuperiorId(topId);
        String childId = bpmDepartmentService.add(child);

        // update takes a JSON object with the id and the fields to change, here only the name.
        JSONObject change = new JSONObject();
        change.put("id", childId);
        change.put("name", "研发中心");
        bpmDepartmentService.update(change);
        assertEquals("研发中心", bpmDepartmentService.find(childId).getName());
        // get(parentId) lists the children; the new top department holds just this child.
        assertEquals(childId, bpmDepartmentService.get(topId).iterator().next().getId());
        // With an empty parent id, at least the two departments added here are returned.
        assertTrue(bpmDepartmentService.get("").size() >= 2);

        bpmDepartmentService.delete(childId);
        assertNull(bpmDepartmentService.find(childId));
        assertTrue(bpmDepartmentService.get(topId).isEmpty());
    }
}
