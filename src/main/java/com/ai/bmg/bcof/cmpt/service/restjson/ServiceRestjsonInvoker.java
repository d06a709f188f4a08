/*
 * Calls a remote HTTP service described by a DomainInterfaceModel and returns its JSON reply as a
 * fastjson JSONObject or JSONArray. invokeService builds the URL, fills {name} placeholders found
 * by findVarsFromUrl with URL-encoded values from extraParams or params, and sends params as the
 * body with headers taken from the model. Non-200 or blank replies raise exceptions.
 */
package com.ai.bmg.bcof.cmpt.service.restjson;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import com.ai.bmg.bcof.engine.IServiceInvoker;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import unnamed.DomainInterfaceModel;

@Component
public class ServiceRestjsonInvoker implements IServiceInvoker {
	private static final String invokeType = "service.restjson";

	@Override
	public String getKey() {
		return invokeType;
	}

	public Object invokeService(String invokeKey, DomainInterfaceModel model,
			Map params, Map extraParams) throws Exception {

		String url = model.getIntfUrl(); // 服务URL,如果有变量，格式为：/user/{userId}; extraParams里面可以设置userId，当然可以是其他变量，如orderId
		if (url.indexOf("?") < 0) {
			url = url + "?";
		}

		// A blank method defaults to GET; otherwise it is upper-cased so HttpMethod.resolve can
		// match the enum name.
		String method = model.getIntfMethod(); // get ,post..
		if (StringUtils.isBlank(method)) {
			method = HttpMethod.GET.name();
		} else {
			method = method.toUpperCase();
		}

		String intfHeader = model.getIntfHeader();
		HttpHeaders headers = null;
		// The header text must be a JSON array of objects with attrEn and attrVal; set replaces
		// earlier values, so a repeated name keeps its last value.
		if (!StringUtils.isBlank(intfHeader)) {
			JSONArray hds = JSONArray.parseArray(intfHeader);
			headers = new HttpHeaders();
			for (int i = 0, sz = hds.size(); i < sz; i++) {
				JSONObject header = (JSONObject) hds.get(i);
				headers.set(header.getString("attrEn"), header.getString("attrVal"));
			}
		}

		// A null map is swapped for an empty one so the lookups below cannot throw.
		if (extraParams == null) {
			extraParams = new HashMap();
		}

		List<String> vars = findVarsFromUrl(url);
		Object value = null;
		for (String varName : vars) {
			// 先从extraParams中找变量，如果找不到，再从params中找
			value = extraParams.get(varName);
			if (value == null) {
				value = params.get(varName);
				if (value == null) {
					throw new RuntimeException("找不到模板替换参数:[" + varName + "]"); // 缺少模板参数
				}
			}

			// String.replace swaps every copy of the same placeholder, so a variable used twice is
			// resolved once.
			url = url.replace("{" + varName + "}", encodeUriVariable(value.toString()));
		}
		
		RestTemplate restTpl = new RestTemplate();
		ResponseEntity<String> rspEntity = restTpl.exchange(URI.create(url), HttpMethod.resolve(method), new HttpEntity(params,headers), String.class);
		// Any status other than 200, including other 2xx codes such as 201, ends up here.
		if(rspEntity.getStatusCode() != HttpStatus.OK){
			//100个字符长度的错误响应内容
			String respContent = rspEntity.getBody();
			String sample = "";
			if(respContent != null){
				// Keeps at most the first 100 characters, e.g. a 250-character body gives
				// characters 0 to 99.
				sample = respContent.substring(0, respContent.length() >100?100:respContent.length());
			}
			throw new Exception("请求业务服务失败,"+rspEntity.getStatusCodeValue()+":"+sample); // 请求服务异常
		}
		String rspContent = rspEntity.getBody();
		if (StringUtils.isBlank(rspContent)) {
			throw new Exception("服务返回了空白的报文"); // 返回空报文
		}
		// 去掉外层引号并还原转义的引号
		if (rspContent.startsWith("\"") && rspContent.endsWith("\"")) {
			rspContent = rspContent.substring(1, rspContent.length());
			rspContent = rspContent.substring(0, rspContent.length() - 1);
			rspContent = rspContent.replaceAll("\\\\\"", "\"");
		}

		// Only a leading '[' selects an array; anything else must parse as an object.
		if (rspContent.startsWith("[")) {
			return JSONArray.parseArray(rspContent);
		}

		return JSONObject.parseObject(rspContent);
	}

	/**
	 * 对模板变量值进行URL编码
	 */
	private String encodeUriVariable(String value) throws UnsupportedEncodingException {
		// URLEncoder turns spaces into '+', which is then rewritten as %20, so "a b" becomes
		// "a%20b"; a literal '+' was already encoded as %2B.
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	/**
	 * 从模板中找到变量列表
	 */
	private List<String> findVarsFromUrl(String url) {
		if (StringUtils.isBlank(url)) {
			return null;
		}
		String leftTpl = "{";
		String rightTpl = "}";
		List<String> vars = new ArrayList<String>();
		int startPos = 0;
		int endPos = 0;
		// Each pass searches from just after the last '}'; "/u/{id}/{ }" yields [id], because
		// blank names are skipped, and an unclosed '{' ends the scan.
		while (true) {
			startPos = url.indexOf(leftTpl, endPos);
			if (startPos < 0) {
				break;
			} else {
				startPos++; // skip '{'
				if (startPos >= url.length()) {
					break;
				}
			}

			endPos = url.indexOf(rightTpl, startPos);
			if (endPos < 0) {
				break;
			}

			if (!StringUtils.isBlank(url.substring(startPos, endPos))) {
				vars.add(url.substring(startPos, endPos));
			}

			endPos++; // skip '}'
		}

		return vars;
	}
}
