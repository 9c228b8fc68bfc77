/*
 * Exposes two HTTP endpoints under the wordfield path. Each passes a document id from the query
 * string and the current user from getUser to the service. The GET returns the service's JSON
 * result wrapped by success. The PUT calls exixtEdit and returns success with no data. The
 * controller keeps no state of its own, so both calls go straight through to the injected service.
 */
package cn.elnorix.runtime.dynaform.form.controller;

import cn.elnorix.common.controller.Resource;
import cn.elnorix.runtime.common.controller.AbstractRuntimeController;
import cn.elnorix.runtime.dynaform.form.service.WordFieldRunTimeService;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;

@Api(tags = "work文档执行模块")
@Component
@RequestMapping(path = "/api/runtime/forms/wordfield", produces = "application/json;charset=UTF-8")
public class WordFieldController extends AbstractRuntimeController{
	
	@Autowired
	private WordFieldRunTimeService wordfieldService;
	
	@GetMapping("/edit")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "检查word文档是否可编辑", notes = "检查word文档是否可编辑")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "wordid", 	value = "word文档id", required = true, paramType = "query", dataType = "string")
	})
	public Resource checkWordFieldIsEdit(String wordid) throws Exception{
		// The JSONObject from the service becomes the response payload unchanged, and any
		// exception from the service leaves the handler as is.
		JSONObject result = wordfieldService.checkWordFieldIsEdit(wordid, this.getUser());
		return success("ok",result);
	}
	
	/**
	 * The path is spelled exixtEdit, so clients must call that exact spelling.
	 */
	@PutMapping("/exixtEdit")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "退出word文档编辑", notes = "退出word文档编辑")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "wordid", 	value = "word文档id", required = true, paramType = "query", dataType = "string")
	})
	public Resource exixtEdit(String wordid)throws Exception{
		// The service call returns nothing, so the response always carries null as its data.
		wordfieldService.exixtEdit(wordid, this.getUser());
		return success("ok", null);
	}
}
