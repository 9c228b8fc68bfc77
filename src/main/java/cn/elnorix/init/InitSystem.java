package cn.elnorix.init;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.domain.model.DomainVO;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.util.sequence.Sequence;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统初始化: 建系统表(sql/system.sql), 新库时建首个企业域与管理员,
 * 并将程序所带的 sso.properties、skin.properties 放到程序真实路径下
 */
public class InitSystem {

    private static final Logger log = LoggerFactory.getLogger(InitSystem.class);

    /**
     * @param isExist 应用表是否已建(initTable.log 存在); 系统表总以 IF NOT EXISTS 建
     */
    public static void init(boolean isExist) throws Exception {
        File realPath = new File(PropertyUtil.getPath());
        realPath.mkdirs();
        for (String name : new String[] {"sso.properties", "skin.properties"}) {
            File file = new File(realPath, name);
            if (!file.exists()) {
                try (InputStream in = InitSystem.class.getClassLoader().getResourceAsStream(name)) {
                    Files.copy(in, file.toPath());
                }
            }
        }

        String sql;
        try (InputStream in = InitSystem.class.getClassLoader().getResourceAsStream("sql/system.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = ConnectionManager.getConnection(); Statement st = conn.createStatement()) {
            for (String statement : sql.split(";\\s*(\\r?\\n|$)")) {
                if (!statement.trim().isEmpty()) {
                    st.execute(statement);
                }
            }
        }

        if (ConnectionManager.query("SELECT ID FROM T_DOMAIN").isEmpty()) {
            DomainVO domain = new DomainVO();
            domain.setId(Sequence.getSequence());
            domain.setName(PropertyUtil.get("init.domain.name"));
            AuthTimeServiceManager.domainRuntimeService().doCreate(domain);

            UserVO admin = new UserVO();
            admin.setLoginno(PropertyUtil.get("init.admin.loginno"));
            admin.setName(admin.getLoginno());
            admin.setLoginpwd(PropertyUtil.get("init.admin.password"));
            admin.setDomainid(domain.getId());
            AuthTimeServiceManager.userRuntimeService().doCreate(admin);
            log.info("created domain {} and administrator {}", domain.getName(), admin.getLoginno());
        }
    }
}
