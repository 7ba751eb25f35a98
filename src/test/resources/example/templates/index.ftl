<!DOCTYPE html>
<html>
<head>
    <title>Security example</title>
    <link rel="stylesheet" href="${encodeURL('/css/site.css')}">
</head>
<body>
<p>Account: <@bankAccount text="6222021234567890" len=4 replace=" "> </@bankAccount></p>
<@userHasRole role="admin"><p>Admin tools</p></@userHasRole>
<@userNoRole role="admin"><p>Ask an admin for more</p></@userNoRole>
<p>Page ${page} of ${accounts.pageNum}, ${accounts.totalCount} accounts</p>
<ul>
<#list accounts.result as account>
    <li>${account.ID} ${account.HOLDER}</li>
</#list>
</ul>
</body>
</html>
