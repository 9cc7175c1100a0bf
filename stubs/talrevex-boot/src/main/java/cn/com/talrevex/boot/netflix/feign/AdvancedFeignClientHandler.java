// Stand-in for the talrevex-boot framework: a call POSTs its arguments as a JSON array to
// http://<service>/<interface>/<method> and reads the reply as the method's return type.
package cn.com.talrevex.boot.netflix.feign;

import cn.com.talrevex.boot.exception.BizException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

class AdvancedFeignClientHandler implements InvocationHandler {

    private final Class<?> type;
    private final String service;
    private final BeanFactory beanFactory;

    AdvancedFeignClientHandler(Class<?> type, String service, BeanFactory beanFactory) {
        this.type = type;
        this.service = service;
        this.beanFactory = beanFactory;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        RestTemplate restTemplate = beanFactory.getBean(AdvancedFeignClientAutoConfiguration.REST_TEMPLATE, RestTemplate.class);
        ObjectMapper objectMapper = beanFactory.getBeanProvider(ObjectMapper.class).getIfAvailable(ObjectMapper::new);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        byte[] body = objectMapper.writeValueAsBytes(args == null ? new Object[0] : args);
        byte[] reply;
        try {
            reply = restTemplate.postForObject("http://" + service + "/" + type.getName() + "/" + method.getName(),
                    new HttpEntity<>(body, headers), byte[].class);
        } catch (HttpClientErrorException e) {
            if (Arrays.asList(method.getExceptionTypes()).contains(BizException.class)) {
                throw new BizException(e.getResponseBodyAsString(StandardCharsets.UTF_8));
            }
            throw e;
        }
        if (method.getReturnType() == void.class || reply == null || reply.length == 0) {
            return null;
        }
        return objectMapper.readValue(reply, objectMapper.constructType(method.getGenericReturnType()));
    }

    @Override
    public String toString() {
        return "AdvancedFeignClient(" + service + ":" + type.getName() + ")";
    }
}
