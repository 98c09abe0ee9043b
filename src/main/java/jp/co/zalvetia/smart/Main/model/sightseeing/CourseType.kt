package jp.co.zalvetia.smart.Main.model.sightseeing

/**
 * Course type record holding an id, a name and an image name; the id starts at -1.
 */
class CourseType {
	var typeId = -1
	var typeName = ""
	var imageName = ""
}
