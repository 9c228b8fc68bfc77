/*
 * Registers a content-negotiating view resolver with a multi-language JSON view as its default
 * view.
 */
package cn.elnorix.runtime.common.servlet.view;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 控制器(无 @ResponseBody)返回的对象作为模型时, 以 JSON 视图输出该对象本身
 * (映射声明 produces application/json 或请求接受 JSON 时)
 */
@Configuration
public class JsonViewConfig implements WebMvcConfigurer {

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        MultiLanguageMappingJsonView view = new MultiLanguageMappingJsonView();
        // With a single model entry, the JSON body is that value itself rather than a map keyed by
        // the attribute name.
        view.setExtractValueFromSingleKeyModel(true);
        registry.enableContentNegotiation(view);
    }
}
