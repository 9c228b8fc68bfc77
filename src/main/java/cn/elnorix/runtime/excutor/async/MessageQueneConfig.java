/*
 * An empty Spring configuration class that declares no beans.
 */
package cn.elnorix.runtime.excutor.async;

import org.springframework.context.annotation.Configuration;

@Configuration
public class MessageQueneConfig {

}
