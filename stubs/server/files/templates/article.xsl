<?xml version="1.0" encoding="utf-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/article">
<html><head><meta charset="utf-8"/><title><xsl:value-of select="title"/></title></head>
<body><h1><xsl:value-of select="title"/></h1><p><xsl:value-of select="body"/></p></body></html>
</xsl:template>
</xsl:stylesheet>
