/*
 * Declares a remote client interface whose one method fetches a report template for a given
 * report.
 */
package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.linglong.client.domain.dto.ReportTemplateDto;

@AdvancedFeignClient
public interface RemoteReportTemplateService {
    /**
     * Looks the template up by the report's id rather than by a template id.
     */
    ReportTemplateDto findReportTemplate(Long reportId);

}
