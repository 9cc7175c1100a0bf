/*
 * Starts the example worker as a Spring Boot application. The test starts it the same way, passing
 * ports and addresses as command-line arguments.
 */
package cn.com.talrevex.linglong.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例worker: 引入linglong-client并配置作业类即可
 */
@SpringBootApplication
public class ExampleWorkerApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleWorkerApplication.class, args);
    }
}
