package cn.elnorix.conf;

import feign.Request;

import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;

/**
 * feign 客户端配置（服务地址由 spring.cloud.discovery.client.simple.instances 设置）
 */
public class FeignConfig {

    /**
     * 文件转换耗时较长，读超时放宽到 5 分钟
     */
    @Bean
    public Request.Options options() {
        return new Request.Options(10, TimeUnit.SECONDS, 300, TimeUnit.SECONDS, true);
    }
}
