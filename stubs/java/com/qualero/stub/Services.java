// 学校后台的替身（本项目没有真正的后台）：登记各业务的服务。
package com.qualero.stub;

class Services {

	static void registerAll(StubServer s) {
		// one line per domain
		AccountServices.register(s);
		AdminServices.register(s);
		DeviceServices.register(s);
		LoginServices.register(s);
		MapServices.register(s);
		MsgServices.register(s);
		ParentHomeServices.register(s);
		TeacherServices.register(s);
	}
}
