package com.synefen.runtime.apis.controllers;

/**
 * 控制器基类
 */
public abstract class ControllerAbstract {
}
