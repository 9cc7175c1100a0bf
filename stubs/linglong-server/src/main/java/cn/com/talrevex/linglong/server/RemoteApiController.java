// Stand-in for the linglong scheduler's HTTP API: the job fetch, and POST /<interface>/<method> with the JSON array
// of arguments that the talrevex-boot stand-in's clients send. A BizException answers 400 with its message.
package cn.com.talrevex.linglong.server;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.linglong.client.domain.params.JobInvokerParams;
import cn.com.talrevex.linglong.client.service.channel.JobInvoker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteApiController {

    private final Map<String, Object> services = new HashMap<>();
    private final StandInScheduler scheduler;
    private final ObjectMapper objectMapper;

    public RemoteApiController(StandInScheduler scheduler, StandInCatalog catalog, ObjectMapper objectMapper) {
        this.scheduler = scheduler;
        this.objectMapper = objectMapper;
        for (Object service : Arrays.asList(scheduler, catalog)) {
            for (Class<?> type : ClassUtils.getAllInterfaces(service)) {
                services.put(type.getName(), service);
            }
        }
        services.put("cn.com.talrevex.linglong.client.remoteservice.RemoteHiveService", catalog);
        services.put("cn.com.talrevex.linglong.worker.api.RemoteHiveService", catalog);
    }

    @PostMapping("/worker/fetch/requestJobInvoker")
    public JobInvoker requestJobInvoker(@RequestBody JobInvokerParams params) throws InterruptedException {
        return scheduler.requestJobInvoker(params);
    }

    @PostMapping("/{type}/{method}")
    public ResponseEntity<String> call(@PathVariable String type, @PathVariable String method, @RequestBody JsonNode args) throws Exception {
        Object service = services.get(type);
        Method target = service == null ? null : Arrays.stream(service.getClass().getMethods())
                .filter(m -> m.getName().equals(method) && m.getParameterCount() == args.size())
                .findFirst().orElse(null);
        if (target == null) {
            return ResponseEntity.notFound().build();
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = objectMapper.convertValue(args.get(i), objectMapper.constructType(target.getGenericParameterTypes()[i]));
        }
        try {
            Object result = target.invoke(service, values);
            return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON)
                    .body(result == null ? "" : objectMapper.writeValueAsString(result));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof BizException) {
                return ResponseEntity.badRequest().contentType(new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8))
                        .body(e.getCause().getMessage());
            }
            throw e;
        }
    }
}
