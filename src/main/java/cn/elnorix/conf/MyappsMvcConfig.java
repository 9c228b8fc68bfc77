/*
 * Spring MVC and servlet-container wiring for the application. It declares the multipart resolver
 * and an extra exception resolver, serves static files and an on-disk uploads folder, and adds
 * three interceptors that Spring runs in the order they are registered. It also puts filters,
 * path-mapped servlets and a session listener into the embedded container. It exposes the
 * context-event listener and an InjectResolver that other code uses to look up Spring beans.
 */
package cn.elnorix.conf;

import cn.elnorix.base.web.filter.SecurityFilter;
import cn.elnorix.base.web.interceptor.ActionInterceptor;
import cn.elnorix.base.web.listener.SessionListener;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.interceptor.PersistenceHandlerInterceptor;
import cn.elnorix.listener.ApplicationContextEventListener;
import cn.elnorix.runtime.common.filter.MultiLanguageFilter;
import cn.elnorix.runtime.dynaform.form.QRCodeFiledScanEventHandlerServlet;
import cn.elnorix.runtime.dynaform.form.QRCodeFiledScanEventReadyServlet;
import cn.elnorix.runtime.dynaform.upload.servlet.AppUploadServlet;
import cn.elnorix.runtime.dynaform.upload.servlet.CloudReadServlet;
import cn.elnorix.runtime.dynaform.upload.servlet.FrontFileAndImageUploadServlet;
import cn.elnorix.runtime.dynaform.upload.servlet.SignUploadServlet;
import cn.elnorix.runtime.dynaform.upload.servlet.UploadServlet;
import cn.elnorix.runtime.onlinetakephoto.OnLineTakePhotoServlet;
import cn.elnorix.runtime.rest.security.RestSecurityHandlerInterceptor;
import cn.elnorix.support.tray.action.BreakpointUploadServlet;
import cn.elnorix.util.CheckCodeServlet;

import com.synefen.saas.core.InjectResolver;

import java.util.List;

import org.apache.axis.transport.http.AdminServlet;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * 全局相关的配置
 */
@Configuration
public class MyappsMvcConfig extends WebMvcConfigurerAdapter {

    /**
     * The method name matters: DispatcherServlet looks up its multipart resolver by the bean name
     * multipartResolver. A max upload size of -1 tells commons-fileupload to apply no size limit,
     * so this resolver never rejects an upload for its size.
     */
    @Bean
    public CommonsMultipartResolver multipartResolver() {
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver();
        multipartResolver.setMaxUploadSize(-1L);
        return multipartResolver;
    }

    /**
     * Spring adds its default exception resolvers only when this list is still empty after
     * configuration. Adding one here therefore leaves CommonsExceptionResolver as the only
     * resolver.
     */
    @Override
    public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> resolvers) {
        resolvers.add(new CommonsExceptionResolver());
    }

    /**
     * 注册自定义的静态资源处理器
     * @param registry
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Locations are searched in the order given. A request for /a.js is served from classpath
        // static/a.js if that exists, otherwise from the web root.
        registry.addResourceHandler("/**")
                .addResourceLocations("classpath:/static/")
                .addResourceLocations("/");

        // The trailing slash makes Spring treat the location as a directory, so /uploads/x/y.png
        // maps to x/y.png under the uploads folder beneath PropertyUtil.getPath().
        String uploadsFolderPath = PropertyUtil.getPath() + "/uploads/";
        registry.addResourceHandler("/uploads/**")
                .addResourceLocations("file:///" + uploadsFolderPath);

        super.addResourceHandlers(registry);
    }


    /**
     * preHandle runs in registration order: action, then REST security, then persistence.
     * afterCompletion runs in reverse order, and only for interceptors whose preHandle returned
     * true.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        super.addInterceptors(registry);
        System.err.println("good girl, this is MyappsMvcConfig.java =====AAA");

        // 注册 action拦截器
        registry.addInterceptor(new ActionInterceptor()).addPathPatterns("/**/*.action").excludePathPatterns("/static/**");
        // 注册 rest 验证拦截器
        registry.addInterceptor(new RestSecurityHandlerInterceptor())
                .addPathPatterns("/api/runtime/**", "/api/runtime-ex/**")
                .addPathPatterns("/rest/bpm/**")
                .excludePathPatterns("/static/**")
                .excludePathPatterns("/runtime/app/**");

        registry.addInterceptor(new PersistenceHandlerInterceptor()).addPathPatterns("/**").excludePathPatterns("/static/**");
    }

    /**
     * 多国语言过滤器
     *
     * @return
     */
    @Bean
    public FilterRegistrationBean filterRegistrationBean3() {
        // No setOrder is called, so Spring Boot gives this registration the lowest precedence. It
        // runs after SecurityFilter, which has order 2.
        FilterRegistrationBean bean = new FilterRegistrationBean();

        bean.setFilter(new MultiLanguageFilter());

        bean.addUrlPatterns("/api/runtime/*");
        bean.addUrlPatterns("/api/runtime-ex/*");
        bean.addUrlPatterns("/api/authtime/*");

        return bean;
    }

    /**
     * Servlet 校验验证码 --- 验证码图片 模块
     *
     * @return
     */

    @Bean
    public ServletRegistrationBean getCheckCodeServletRegistrationBean() {
        // Each ServletRegistrationBean below registers one servlet instance at one exact URL. A
        // request to any other path never reaches that servlet.
        ServletRegistrationBean bean = new ServletRegistrationBean(new CheckCodeServlet());
        bean.addUrlMappings("/checkCodeImg");
        return bean;
    }


    /**
     * 上传图片
     * @return
     */
    @Bean
    public ServletRegistrationBean getServletRegistrationBean3() {
        ServletRegistrationBean bean = new ServletRegistrationBean(new FrontFileAndImageUploadServlet());
        bean.addUrlMappings("/api/portal/FrontFileAndImageUploadServlet");
        return bean;
    }

    /**
     * 签名上传
     * @return
     */
    @Bean
    public ServletRegistrationBean getServletRegistrationBean5() {
        ServletRegistrationBean bean = new ServletRegistrationBean(new SignUploadServlet());
        bean.addUrlMappings("/api/portal/share/component/sign/upload");
        return bean;
    }

    /**
     * 上传文件（设计时。运行时）
     * @return
     */
    @Bean
    public ServletRegistrationBean getServletRegistrationBean6() {
        ServletRegistrationBean bean = new ServletRegistrationBean(new UploadServlet());
        bean.addUrlMappings("/api/UploadServlet");
        return bean;
    }


    @Bean
    public FilterRegistrationBean filterRegistrationBeanSecurityFilter() {
        FilterRegistrationBean bean = new FilterRegistrationBean();
        bean.setFilter(new SecurityFilter());
        bean.addUrlPatterns("/*");
        bean.setOrder(2);
        return bean;
    }


    /**
     * Declaring the listener as a bean is what lets Spring deliver the context refresh, stop and
     * close events to it.
     */
    @Bean
    public ApplicationContextEventListener applicationStartListener() {
        return new ApplicationContextEventListener();
    }

    @Bean
    public ServletListenerRegistrationBean getSessionListener() {
        // No URL applies to a listener. The registration only hands SessionListener to the servlet
        // container.
        ServletListenerRegistrationBean bean = new ServletListenerRegistrationBean(new SessionListener());
        return bean;
    }


    /**
     * 点击框在线拍照或选择图片
     * @return
     */
    @Bean
    public ServletRegistrationBean getServletRegistrationBean8() {
        ServletRegistrationBean bean = new ServletRegistrationBean(new OnLineTakePhotoServlet());
        bean.addUrlMappings("/api/onLineTakePhotoServlet");
        return bean;
    }

    /**
     * AdminServlet
     * @return
     */
    @Bean
    public ServletRegistrationBean getServletRegistrationBean9() {
        // The Axis admin servlet is reachable only at this one path.
        ServletRegistrationBean bean = new ServletRegistrationBean(new AdminServlet());
        bean.addUrlMappings("/api/servlet/AdminServlet");
        return bean;
    }

    /**
     * 托盘文件断点传输
     * @return
     */
    @Bean
    public ServletRegistrationBean getServletRegistrationBean10() {
        ServletRegistrationBean bean = new ServletRegistrationBean(new BreakpointUploadServlet());
        bean.addUrlMappings("/api/tray/service/upload");
        return bean;
    }

    /**
     * 二维码标签扫码事件处理
     * @return
     */
    @Bean
    public ServletRegistrationBean getServletRegistrationBean11() {
        ServletRegistrationBean bean = new ServletRegistrationBean(new QRCodeFiledScanEventReadyServlet());
        bean.addUrlMappings("/api/portal/document/qrcodefield/ready");
        return bean;
    }

    /**
     * 二维码标签扫码事件处理
     * @return
     */
    @Bean
    public ServletRegistrationBean getServletRegistrationBean12() {
        ServletRegistrationBean bean = new ServletRegistrationBean(new QRCodeFiledScanEventHandlerServlet());
        bean.addUrlMappings("/api/portal/document/qrcodefield/handle");
        return bean;
    }

    /**
     * 移动端上传文件
     * @return
     */
    @Bean
    public ServletRegistrationBean getServletRegistrationBean13() {
        ServletRegistrationBean bean = new ServletRegistrationBean(new AppUploadServlet());
        // This path lies outside the /api/runtime patterns, so RestSecurityHandlerInterceptor does
        // not run for mobile uploads.
        bean.addUrlMappings("/runtime/app/upload");
        return bean;
    }

    /**office批注阅读*/
    @Bean
    public ServletRegistrationBean getServletRegistrationBean15() {
        ServletRegistrationBean bean = new ServletRegistrationBean(new CloudReadServlet());
        bean.addUrlMappings("/api/iwebpdf");
        return bean;
    }

    /**
     * 注册executor到spring的helper函数,使其有能力调用spring管理的bean
     * @param beanFactory
     * @return
     */
    @Bean
    public InjectResolver injectResolver(BeanFactory beanFactory) {
        // Both lookups delegate straight to the BeanFactory. Lookup by type fails when there is no
        // bean or more than one bean of that type. Lookup by name uses an unchecked cast, so a
        // wrong T shows up as a ClassCastException where the caller assigns the result.
        return new InjectResolver() {
            @Override
            public <T> T resolve(final Class<T> tClass) {
                return beanFactory.getBean(tClass);
            }

            @Override
            public <T> T resolve(String beanName) {
                return (T) beanFactory.getBean(beanName);
            }
        };
    }
}
