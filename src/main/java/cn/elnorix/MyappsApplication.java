/*
 * Starts the Spring Boot application with component scanning over three base packages, Feign
 * clients registered under cn.elnorix, and AspectJ-style proxies switched on for aspects.
 */
package cn.elnorix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 运行时程序的启动类
 */
@SpringBootApplication(scanBasePackages = {"cn.elnorix", "com.synefen", "com.almevio"})
@EnableFeignClients(basePackages = "cn.elnorix")
@EnableAspectJAutoProxy
public class MyappsApplication {

    public static void main(String[] args) {
        SpringApplication.run(MyappsApplication.class, args);
    }
}
