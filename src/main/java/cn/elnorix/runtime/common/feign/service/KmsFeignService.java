package cn.elnorix.runtime.common.feign.service;

import cn.elnorix.conf.FeignConfig;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * kms接口的feign
 */
@FeignClient(
        value = "obpm-kms",
        configuration = FeignConfig.class)
public interface KmsFeignService {
    /**
     * 调用kms convert服务,html生成pdf
     * @param inputFilePath 输入路径
     * @param outputFilePath 输出路径
     */
        @PostMapping("/kms/api/kms/convert/htmlToPdf")
    String htmlConvertPdf(@RequestParam("inputFilePath") String inputFilePath,@RequestParam("outputFilePath") String outputFilePath);
}
